/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;

/** A certificate request, signed by the subject's key pair. */
public class CcsaCsr extends NativeObject {
    final CcsaTbs tbs;

    private CcsaCsr(CcsaTbs tbs) {
        this.tbs = tbs;
    }

    public static CcsaCsr parseCrtBytes(byte[] raw) throws V2XException {
        CcsaTbs tbs = CcsaTbs.parse(raw, CcsaTbs.CSR);
        if (!Codec.verify(tbs.publicKey, tbs.signed, tbs.signature)) {
            throw new V2XException("the request's proof of possession does not verify");
        }
        return new CcsaCsr(tbs);
    }
}
