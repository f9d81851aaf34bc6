/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

/** An SM2 key pair, or a public key alone. */
public class CcsaPK extends NativeObject {
    final ECPublicKeyParameters pub;
    final ECPrivateKeyParameters prv;

    private CcsaPK(ECPublicKeyParameters pub, ECPrivateKeyParameters prv) {
        this.pub = pub;
        this.prv = prv;
    }

    /** a fresh SM2 key pair on sm2p256v1 */
    public static CcsaPK generateKeyPair(CtrDrbgContext drbg) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(Codec.SM2, drbg.random));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        return new CcsaPK((ECPublicKeyParameters) pair.getPublic(), (ECPrivateKeyParameters) pair.getPrivate());
    }

    /** a public key from the uncompressed point that a certificate carries */
    public static CcsaPK parsePublicPKBytes(byte[] point) throws V2XException {
        return new CcsaPK(Codec.publicKey(point), null);
    }

    public long getPk() {
        return handle;
    }

    /** true when this is a key pair whose public point is publicKey's */
    public boolean isPairOf(CcsaPK publicKey) {
        return prv != null && pub.getQ().equals(publicKey.pub.getQ())
                && Codec.SM2.getG().multiply(prv.getD()).equals(pub.getQ());
    }

    byte[] point() {
        return pub.getQ().getEncoded(false);
    }
}
