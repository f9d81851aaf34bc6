/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;

/** Writes a certificate request, signed by the subject key pair (proof of possession). */
public class CcsaWriteCsr extends CcsaWriteCertBase<CcsaWriteCsr> {
    public byte[] generateCsr() throws V2XException {
        return write(CcsaTbs.CSR, 0, encryption_key == null ? null : encryption_key.point(), null, subjectKey);
    }
}
