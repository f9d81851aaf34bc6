/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

/** The payload of a signed SPDU. */
public class CcsaSpduSignPlainData {
    private final byte[] plain;

    CcsaSpduSignPlainData(byte[] plain) {
        this.plain = plain;
    }

    public byte[] getPlain() {
        return plain;
    }
}
