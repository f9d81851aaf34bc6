/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;
import cn.com.syan.v2x.crl.NativeCrl;

import java.time.Instant;
import java.util.Arrays;

import static cn.com.syan.ccsa4pandassl.jni.NativeCcsa4pandassl.*;

/** A certificate. */
public class CcsaCrt extends NativeObject {
    private final byte[] raw;
    private final CcsaTbs tbs;

    private CcsaCrt(byte[] raw, CcsaTbs tbs) {
        this.raw = raw;
        this.tbs = tbs;
    }

    public static CcsaCrt parseCrtBytes(byte[] raw) throws V2XException {
        CcsaTbs tbs = CcsaTbs.parse(raw, CcsaTbs.CRT);
        return new CcsaCrt(raw.clone(), tbs);
    }

    public long getCrt() {
        return handle;
    }

    public byte[] getCrtRaw() {
        return raw.clone();
    }

    public CcsaTbs getTbs() {
        return tbs;
    }

    /** the last 8 bytes of SM3 over the certificate */
    public byte[] hashedId() {
        return Codec.hashedId(raw);
    }

    /** the key that encryption to this certificate uses: its encryption key, else its signing key */
    byte[] encryptionKey() {
        return tbs.encPublicKey != null ? tbs.encPublicKey : tbs.publicKey;
    }

    /** 0 when ca issued this certificate, now lies within its validity and crl (may be null) does not revoke it */
    public int verify(CcsaCrt ca, NativeCrl crl) {
        if (!Arrays.equals(tbs.issuer == null ? hashedId() : tbs.issuer, ca.hashedId())) {
            return ERR_ISSUER;
        }
        if (!Codec.verify(ca.tbs.publicKey, tbs.signed, tbs.signature)) {
            return ERR_SIGNATURE;
        }
        long now = Instant.now().getEpochSecond();
        if (now < tbs.notBefore || now >= tbs.notAfter()) {
            return ERR_VALIDITY;
        }
        return crl != null && crl.revokes(this) ? ERR_REVOKED : 0;
    }
}
