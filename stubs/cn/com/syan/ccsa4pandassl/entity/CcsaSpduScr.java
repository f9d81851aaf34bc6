/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;

/** A signed certificate request: the signed structure of CcsaWriteSpdu.spdu_sign, carrying the CSR as payload. */
public class CcsaSpduScr extends CcsaSpdu {
    private CcsaSpduScr(byte[] raw) throws V2XException {
        super(raw);
    }

    public static CcsaSpduScr parseSCRBytes(byte[] raw) throws V2XException {
        CcsaSpduScr scr = new CcsaSpduScr(raw);
        if (scr.kind != SIGNED) {
            scr.free();
            throw new V2XException("not a signed certificate request");
        }
        return scr;
    }

    public CcsaSpduScr setCcsaCrt(CcsaCrt crt) {
        setRecipientCrt(crt);
        return this;
    }

    /** the CSR, once its signature verifies with the certificate given to setCcsaCrt */
    public byte[] getCsrData() throws V2XException {
        return getSignedPlainData().getPlain();
    }
}
