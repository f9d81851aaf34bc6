/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl;

import cn.com.syan.ccsa4pandassl.entity.CcsaCrt;

/** The CRL CA of a certificate or request: its certificate's hashed id, zeros where none is given. */
public class CraCaContext {
    private byte[] hashedId = new byte[8];

    public void setCcsaCrt(CcsaCrt crt) {
        hashedId = crt == null ? new byte[8] : crt.hashedId();
    }

    public byte[] getHashedId() {
        return hashedId;
    }
}
