/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;

import java.util.Arrays;

/** Reads an SPDU that CcsaWriteSpdu wrote. */
public class CcsaSpdu extends NativeObject {
    static final int UNSECURED = 0;
    static final int SIGNED = 1;
    static final int ENCRYPTED = 2;
    static final int CRT_REQ = 3;

    final int kind;
    /** the plain text, the signed payload or the certificate request */
    private byte[] data;
    private byte[] signerCrt;
    private byte[] signerDigest;
    private byte[] signed;
    private byte[] signature;
    private Encrypted encrypted;
    private CcsaCrt recipientCrt;
    private CcsaPK recipientPrivateKey;
    private CcsaPK recipientPublicKey;

    CcsaSpdu(byte[] raw) throws V2XException {
        try {
            Codec.In in = new Codec.In(raw);
            kind = in.b();
            if (kind == UNSECURED || kind == CRT_REQ) {
                data = in.bytes();
            } else if (kind == SIGNED) {
                in.l(); // psid
                int signerType = in.b();
                if (signerType == 1) {
                    signerCrt = in.bytes();
                } else if (signerType == 0) {
                    signerDigest = in.raw(8);
                } else {
                    throw new V2XException("unknown signer type " + signerType);
                }
                data = in.bytes();
                signed = in.before();
                signature = in.bytes();
            } else if (kind == ENCRYPTED) {
                encrypted = new Encrypted(in);
            } else {
                throw new V2XException("unknown SPDU type " + kind);
            }
            in.end();
        } catch (V2XException e) {
            free();
            throw e;
        }
    }

    public static CcsaSpdu parseSPDUBytes(byte[] raw) throws V2XException {
        return new CcsaSpdu(raw);
    }

    public CcsaSpdu setRecipientCrt(CcsaCrt recipientCrt) {
        this.recipientCrt = recipientCrt;
        return this;
    }

    public CcsaSpdu setRecipientPrivateKey(CcsaPK recipientPrivateKey) {
        this.recipientPrivateKey = recipientPrivateKey;
        return this;
    }

    /** the key pair whose public key the data was encrypted to */
    public CcsaSpdu setRecipientPublicKey(CcsaPK recipientPublicKey) {
        this.recipientPublicKey = recipientPublicKey;
        return this;
    }

    private void expect(int expected) throws V2XException {
        if (kind != expected) {
            throw new V2XException("SPDU of type " + kind + ", not " + expected);
        }
    }

    public byte[] getUnSecurePlainData() throws V2XException {
        expect(UNSECURED);
        return data;
    }

    public byte[] getScr() throws V2XException {
        expect(CRT_REQ);
        return data;
    }

    public CcsaSpduSignPlainData getSignedPlainDataNoVerify() throws V2XException {
        expect(SIGNED);
        return new CcsaSpduSignPlainData(data);
    }

    /** the payload, once the signature verifies with the certificate given to setRecipientCrt */
    public CcsaSpduSignPlainData getSignedPlainData() throws V2XException {
        expect(SIGNED);
        if (recipientCrt == null || signerDigest != null && !Arrays.equals(signerDigest, recipientCrt.hashedId())
                || !Codec.verify(recipientCrt.getTbs().publicKey, signed, signature)) {
            throw new V2XException("the signature does not verify");
        }
        return new CcsaSpduSignPlainData(data);
    }

    /** the signer's certificate, as a new one of its own; null where only its hashed id is carried */
    public CcsaCrt getSignerCrt() throws V2XException {
        expect(SIGNED);
        return signerCrt == null ? null : CcsaCrt.parseCrtBytes(signerCrt);
    }

    public byte[] getCertPlainData() throws V2XException {
        expect(ENCRYPTED);
        return encrypted.openCert(recipientCrt, recipientPrivateKey);
    }

    public byte[] getRekPlainData() throws V2XException {
        expect(ENCRYPTED);
        return encrypted.openKey(recipientPublicKey);
    }
}
