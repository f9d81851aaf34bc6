/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;
import cn.com.syan.ccsa4pandassl.model.DurationType;

import java.time.Instant;
import java.time.ZoneId;

/** The to-be-signed part of a certificate or certificate request, and the signature that follows it. */
public class CcsaTbs {
    static final int CSR = 1;
    static final int CRT = 2;

    long notBefore;
    DurationType periodType;
    long period;
    byte[] publicKey;
    byte[] encPublicKey;
    /** the issuer's hashed id, null for self */
    byte[] issuer;
    byte[] signed;
    byte[] signature;

    static CcsaTbs parse(byte[] raw, int kind) throws V2XException {
        Codec.In in = new Codec.In(raw);
        if (in.b() != kind) {
            throw new V2XException(kind == CRT ? "not a certificate" : "not a certificate request");
        }
        CcsaTbs tbs = new CcsaTbs();
        in.l(); // version
        tbs.notBefore = in.l();
        int type = in.b();
        if (type >= DurationType.values().length) {
            throw new V2XException("unknown duration type " + type);
        }
        tbs.periodType = DurationType.values()[type];
        tbs.period = in.l();
        in.i(); // crl series
        in.raw(8); // CRL CA's hashed id
        in.i(); // region type
        in.i(); // region country
        tbs.publicKey = in.bytes();
        Codec.publicKey(tbs.publicKey);
        byte[] enc = in.bytes();
        if (enc.length > 0) {
            Codec.publicKey(enc);
            tbs.encPublicKey = enc;
        }
        int issuerType = in.b();
        if (issuerType > 1) {
            throw new V2XException("unknown issuer type " + issuerType);
        }
        tbs.issuer = issuerType == 0 ? null : in.raw(8);
        tbs.signed = in.before();
        tbs.signature = in.bytes();
        in.end();
        return tbs;
    }

    /** the end of validity: not-before plus the period in its unit */
    long notAfter() {
        return periodType == DurationType.MBEDTLS_V2X_DURATION_TYPE_YEARS
                ? Instant.ofEpochSecond(notBefore).atZone(ZoneId.systemDefault()).plusYears(period).toEpochSecond()
                : notBefore + period * 3600;
    }

    public byte[] getPublicKey() {
        return publicKey.clone();
    }

    /** null where there is no encryption key */
    public byte[] getEncPublicKey() {
        return encPublicKey == null ? null : encPublicKey.clone();
    }
}
