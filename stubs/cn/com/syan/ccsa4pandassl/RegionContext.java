/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl;

public class RegionContext {
    private int region_type;
    private int region_country_only;

    public void setRegion_type(int region_type) {
        this.region_type = region_type;
    }

    public void setRegion_country_only(int region_country_only) {
        this.region_country_only = region_country_only;
    }

    public int getRegion_type() {
        return region_type;
    }

    public int getRegion_country_only() {
        return region_country_only;
    }
}
