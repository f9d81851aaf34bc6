/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.v2x.protocol;

public class JProtocolV2 {
    private static final JProtocolV2 INSTANCE = new JProtocolV2();
    private int debug;

    public static JProtocolV2 getInstance() {
        return INSTANCE;
    }

    public void setDebug(int level) {
        debug = level;
    }

    public int getDebug() {
        return debug;
    }
}
