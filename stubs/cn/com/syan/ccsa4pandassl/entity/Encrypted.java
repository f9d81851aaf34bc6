/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import java.util.Arrays;

/**
 * The encrypted-data structure: the recipient (a certificate's or a public key's hashed id, with a fresh SM4 key
 * SM2-encrypted to its key, or none for a symmetric key that both sides hold), the nonce and the SM4-CCM cipher text.
 */
final class Encrypted {
    private static final int CERT = 0;
    private static final int KEY = 1;
    private static final int SYMM = 2;

    private final int type;
    private final byte[] recipient;
    private final byte[] encryptedKey;
    private final byte[] nonce;
    private final byte[] cipher;

    Encrypted(Codec.In in) throws V2XException {
        type = in.b();
        if (type > SYMM) {
            throw new V2XException("unknown recipient type " + type);
        }
        recipient = type == SYMM ? null : in.raw(8);
        encryptedKey = type == SYMM ? null : in.bytes();
        nonce = in.raw(12);
        cipher = in.bytes();
    }

    static byte[] toCert(Codec.Out out, CcsaCrt crt, byte[] plain, CtrDrbgContext drbg) throws V2XException {
        if (crt == null) {
            throw new V2XException("no recipient certificate");
        }
        return toKey(out.b(CERT).raw(crt.hashedId()), Codec.publicKey(crt.encryptionKey()), plain, drbg);
    }

    static byte[] toPublicKey(Codec.Out out, CcsaPK key, byte[] plain, CtrDrbgContext drbg) throws V2XException {
        if (key == null) {
            throw new V2XException("no recipient key");
        }
        return toKey(out.b(KEY).raw(Codec.hashedId(key.point())), key.pub, plain, drbg);
    }

    private static byte[] toKey(Codec.Out out, ECPublicKeyParameters to, byte[] plain, CtrDrbgContext drbg) throws V2XException {
        byte[] key = new byte[16];
        drbg.random.nextBytes(key);
        return sealed(out.bytes(Codec.sm2(true, new ParametersWithRandom(to, drbg.random), key)), key, plain, drbg);
    }

    static byte[] toSymm(Codec.Out out, byte[] key, byte[] plain, CtrDrbgContext drbg) throws V2XException {
        return sealed(out.b(SYMM), key, plain, drbg);
    }

    private static byte[] sealed(Codec.Out out, byte[] key, byte[] plain, CtrDrbgContext drbg) throws V2XException {
        byte[] nonce = new byte[12];
        drbg.random.nextBytes(nonce);
        return out.raw(nonce).bytes(Codec.sm4(true, key, nonce, plain == null ? new byte[0] : plain)).toByteArray();
    }

    /** opens data encrypted to crt with its key pair */
    byte[] openCert(CcsaCrt crt, CcsaPK keyPair) throws V2XException {
        return open(CERT, crt == null ? null : crt.hashedId(), keyPair);
    }

    /** opens data encrypted to the public key of keyPair */
    byte[] openKey(CcsaPK keyPair) throws V2XException {
        return open(KEY, keyPair == null ? null : Codec.hashedId(keyPair.point()), keyPair);
    }

    private byte[] open(int expectedType, byte[] expectedRecipient, CcsaPK keyPair) throws V2XException {
        if (type != expectedType || !Arrays.equals(recipient, expectedRecipient)) {
            throw new V2XException("not encrypted to this recipient");
        }
        if (keyPair == null || keyPair.prv == null) {
            throw new V2XException("no private key to decrypt with");
        }
        return Codec.sm4(false, Codec.sm2(false, keyPair.prv, encryptedKey), nonce, cipher);
    }
}
