/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;

/** Writes a certificate: self-signed by the subject key pair, or issued by a certificate and its key pair. */
public class CcsaWriteCrt extends CcsaWriteCertBase<CcsaWriteCrt> {
    private long version;
    private boolean selfSign;
    private CcsaCrt issueCrt;
    private CcsaPK issuePkey;
    private CcsaCsr csr;

    public CcsaWriteCrt setVersion(long version) {
        this.version = version;
        return this;
    }

    public CcsaWriteCrt setSelfSign(boolean selfSign) {
        this.selfSign = selfSign;
        return this;
    }

    public CcsaWriteCrt setIssueCrt(CcsaCrt issueCrt) {
        this.issueCrt = issueCrt;
        return this;
    }

    public CcsaWriteCrt setIssuePkey(CcsaPK issuePkey) {
        this.issuePkey = issuePkey;
        return this;
    }

    public CcsaWriteCrt setCsr(CcsaCsr csr) {
        this.csr = csr;
        return this;
    }

    public byte[] generateCert() throws V2XException {
        byte[] encPublicKey = encryption_key != null ? encryption_key.point() : csr != null ? csr.tbs.encPublicKey : null;
        if (selfSign) {
            return write(CcsaTbs.CRT, version, encPublicKey, null, subjectKey);
        }
        if (issueCrt == null) {
            throw new V2XException("no issuer certificate");
        }
        return write(CcsaTbs.CRT, version, encPublicKey, issueCrt.hashedId(), issuePkey);
    }
}
