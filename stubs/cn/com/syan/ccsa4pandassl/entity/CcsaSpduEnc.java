/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;

/** Reads the encrypted-data structure alone, without an SPDU around it. */
public class CcsaSpduEnc extends NativeObject {
    private final Encrypted encrypted;
    private CcsaCrt recipientCrt;
    private CcsaPK recipientPrivateKey;

    private CcsaSpduEnc(Encrypted encrypted) {
        this.encrypted = encrypted;
    }

    public static CcsaSpduEnc parseSPDUBytes(byte[] raw) throws V2XException {
        Codec.In in = new Codec.In(raw);
        Encrypted encrypted = new Encrypted(in);
        in.end();
        return new CcsaSpduEnc(encrypted);
    }

    public CcsaSpduEnc setRecipientCrt(CcsaCrt recipientCrt) {
        this.recipientCrt = recipientCrt;
        return this;
    }

    public CcsaSpduEnc setRecipientPrivateKey(CcsaPK recipientPrivateKey) {
        this.recipientPrivateKey = recipientPrivateKey;
        return this;
    }

    public byte[] getCertPlainData() throws V2XException {
        return encrypted.openCert(recipientCrt, recipientPrivateKey);
    }
}
