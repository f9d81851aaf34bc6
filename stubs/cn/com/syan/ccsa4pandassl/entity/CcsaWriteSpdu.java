/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;

/** Writes SPDUs: unsecured, signed, encrypted to a certificate or a public key, and certificate requests. */
public class CcsaWriteSpdu extends NativeObject {
    private byte[] plain;
    private long psid;
    private CcsaCrt signer;
    private CcsaPK signerPK;
    private int signer_type;
    private CtrDrbgContext drbgContext;
    private CcsaCrt recipientCert;
    private CcsaPK recipientPubKey;
    private byte[] csr;

    public CcsaWriteSpdu setPlain(byte[] plain) {
        this.plain = plain;
        return this;
    }

    public CcsaWriteSpdu setPsid(long psid) {
        this.psid = psid;
        return this;
    }

    public CcsaWriteSpdu setSigner(CcsaCrt signer) {
        this.signer = signer;
        return this;
    }

    public CcsaWriteSpdu setSignerPK(CcsaPK signerPK) {
        this.signerPK = signerPK;
        return this;
    }

    public CcsaWriteSpdu setSigner_type(int signer_type) {
        this.signer_type = signer_type;
        return this;
    }

    public CcsaWriteSpdu setDrbgContext(CtrDrbgContext drbgContext) {
        this.drbgContext = drbgContext;
        return this;
    }

    public CcsaWriteSpdu setRecipientCert(CcsaCrt recipientCert) {
        this.recipientCert = recipientCert;
        return this;
    }

    public CcsaWriteSpdu setRecipientPubKey(CcsaPK recipientPubKey) {
        this.recipientPubKey = recipientPubKey;
        return this;
    }

    public CcsaWriteSpdu setCsr(byte[] csr) {
        this.csr = csr;
        return this;
    }

    public byte[] secure_data_set_unsecured_data() throws V2XException {
        return new Codec.Out().b(CcsaSpdu.UNSECURED).bytes(plain).toByteArray();
    }

    /** signer type 1 carries the signer's certificate, 0 only its hashed id */
    public byte[] spdu_sign() throws V2XException {
        Codec.Out out = new Codec.Out().b(CcsaSpdu.SIGNED).l(psid).b(signer_type);
        if (signer_type == 1) {
            out.bytes(signer.getCrtRaw());
        } else if (signer_type == 0) {
            out.raw(signer.hashedId());
        } else {
            throw new V2XException("unknown signer type " + signer_type);
        }
        out.bytes(plain);
        return out.bytes(Codec.sign(signerPK, out.toByteArray(), drbgContext)).toByteArray();
    }

    public byte[] encrypted_data_add_cert_pk_recipient() throws V2XException {
        return Encrypted.toCert(new Codec.Out().b(CcsaSpdu.ENCRYPTED), recipientCert, plain, drbgContext);
    }

    public byte[] encrypted_data_add_rek_pk_recipinfo() throws V2XException {
        return Encrypted.toPublicKey(new Codec.Out().b(CcsaSpdu.ENCRYPTED), recipientPubKey, plain, drbgContext);
    }

    public byte[] secure_data_set_crt_req() throws V2XException {
        return new Codec.Out().b(CcsaSpdu.CRT_REQ).bytes(csr).toByteArray();
    }
}
