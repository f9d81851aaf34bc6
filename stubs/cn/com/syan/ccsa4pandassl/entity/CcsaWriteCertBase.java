/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.AppPermissionsContext;
import cn.com.syan.ccsa4pandassl.CertIdContext;
import cn.com.syan.ccsa4pandassl.CertPermissionsContext;
import cn.com.syan.ccsa4pandassl.CraCaContext;
import cn.com.syan.ccsa4pandassl.RegionContext;
import cn.com.syan.ccsa4pandassl.exception.V2XException;
import cn.com.syan.ccsa4pandassl.model.DurationType;
import cn.com.syan.ccsa4pandassl.model.MD_TYPE;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** What the certificate and certificate request writers share: the fields of CcsaTbs, and their signing. */
public abstract class CcsaWriteCertBase<T extends CcsaWriteCertBase<T>> {
    private static final DateTimeFormatter NOT_BEFORE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private String not_before;
    private MD_TYPE md;
    private CraCaContext craCaContext;
    private CertIdContext certIdContext;
    private int crl_series;
    private DurationType period_type;
    private long period;
    private RegionContext regionContext;
    private List<AppPermissionsContext> appPermissionsContexts;
    private List<CertPermissionsContext> issueCertPermissionsContexts;
    private List<CertPermissionsContext> requestPermissionsContexts;
    CtrDrbgContext drbgContext;
    CcsaPK subjectKey;
    CcsaPK encryption_key;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setNot_before(String not_before) {
        this.not_before = not_before;
        return self();
    }

    public T setMd(MD_TYPE md) {
        this.md = md;
        return self();
    }

    public T setCraCaContext(CraCaContext craCaContext) {
        this.craCaContext = craCaContext;
        return self();
    }

    public T setCertIdContext(CertIdContext certIdContext) {
        this.certIdContext = certIdContext;
        return self();
    }

    public T setCrl_series(int crl_series) {
        this.crl_series = crl_series;
        return self();
    }

    public T setPeriod_type(DurationType period_type) {
        this.period_type = period_type;
        return self();
    }

    public T setPeriod(long period) {
        this.period = period;
        return self();
    }

    public T setDrbgContext(CtrDrbgContext drbgContext) {
        this.drbgContext = drbgContext;
        return self();
    }

    public T setSubjectKey(CcsaPK subjectKey) {
        this.subjectKey = subjectKey;
        return self();
    }

    public T setRegionContext(RegionContext regionContext) {
        this.regionContext = regionContext;
        return self();
    }

    public T setEncryption_key(CcsaPK encryption_key) {
        this.encryption_key = encryption_key;
        return self();
    }

    public T setAppPermissionsContexts(List<AppPermissionsContext> appPermissionsContexts) {
        this.appPermissionsContexts = appPermissionsContexts;
        return self();
    }

    public T setIssueCertPermissionsContexts(List<CertPermissionsContext> issueCertPermissionsContexts) {
        this.issueCertPermissionsContexts = issueCertPermissionsContexts;
        return self();
    }

    public T setRequestPermissionsContexts(List<CertPermissionsContext> requestPermissionsContexts) {
        this.requestPermissionsContexts = requestPermissionsContexts;
        return self();
    }

    /** writes the fields as a CcsaTbs of kind, then signer's signature over them; issuer null for self */
    byte[] write(int kind, long version, byte[] encPublicKey, byte[] issuer, CcsaPK signer) throws V2XException {
        if (subjectKey == null || period_type == null) {
            throw new V2XException("no subject key or period type");
        }
        long notBefore;
        try {
            notBefore = LocalDateTime.parse(not_before, NOT_BEFORE).atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (RuntimeException e) {
            throw new V2XException("not_before is not yyyyMMddHHmmss: " + not_before, e);
        }
        Codec.Out out = new Codec.Out().b(kind).l(version).l(notBefore).b(period_type.ordinal()).l(period).i(crl_series)
                .raw(craCaContext == null ? new byte[8] : craCaContext.getHashedId())
                .i(regionContext == null ? 0 : regionContext.getRegion_type())
                .i(regionContext == null ? 0 : regionContext.getRegion_country_only())
                .bytes(subjectKey.point()).bytes(encPublicKey);
        if (issuer == null) {
            out.b(0);
        } else {
            out.b(1).raw(issuer);
        }
        return out.bytes(Codec.sign(signer, out.toByteArray(), drbgContext)).toByteArray();
    }
}
