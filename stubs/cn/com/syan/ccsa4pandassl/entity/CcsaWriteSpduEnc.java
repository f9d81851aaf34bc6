/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;

/** Writes the encrypted-data structure alone: to a certificate, or under a symmetric SM4 key. */
public class CcsaWriteSpduEnc extends NativeObject {
    private byte[] plain;
    private CcsaCrt recipientCert;
    private byte[] symm;
    private CtrDrbgContext drbgContext;

    public CcsaWriteSpduEnc setPlain(byte[] plain) {
        this.plain = plain;
        return this;
    }

    public CcsaWriteSpduEnc setRecipientCert(CcsaCrt recipientCert) {
        this.recipientCert = recipientCert;
        return this;
    }

    /** the 16-byte SM4 key */
    public CcsaWriteSpduEnc setSymm(byte[] symm) {
        this.symm = symm;
        return this;
    }

    public CcsaWriteSpduEnc setDrbgContext(CtrDrbgContext drbgContext) {
        this.drbgContext = drbgContext;
        return this;
    }

    public byte[] encrypted_data_add_cert_pk_recipient() throws V2XException {
        return Encrypted.toCert(new Codec.Out(), recipientCert, plain, drbgContext);
    }

    public byte[] encrypted_data_add_symm_recipien() throws V2XException {
        return Encrypted.toSymm(new Codec.Out(), symm, plain, drbgContext);
    }
}
