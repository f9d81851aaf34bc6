/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.exception.V2XException;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** The stand-in's byte layouts (its own, big-endian, length-prefixed) and its SM2/SM3/SM4 primitives. */
final class Codec {
    static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    private Codec() {
    }

    /** the last 8 bytes of SM3 over the bytes */
    static byte[] hashedId(byte[] raw) {
        SM3Digest sm3 = new SM3Digest();
        byte[] hash = new byte[sm3.getDigestSize()];
        sm3.update(raw, 0, raw.length);
        sm3.doFinal(hash, 0);
        return Arrays.copyOfRange(hash, hash.length - 8, hash.length);
    }

    static ECPublicKeyParameters publicKey(byte[] point) throws V2XException {
        try {
            return new ECPublicKeyParameters(SM2.getCurve().decodePoint(point), SM2);
        } catch (RuntimeException e) {
            throw new V2XException("not an SM2 public key", e);
        }
    }

    /** SM2 signature over SM3, by a key pair */
    static byte[] sign(CcsaPK key, byte[] data, CtrDrbgContext drbg) throws V2XException {
        if (key == null || key.prv == null) {
            throw new V2XException("no private key to sign with");
        }
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(key.prv, drbg.random));
        signer.update(data, 0, data.length);
        try {
            return signer.generateSignature();
        } catch (Exception e) {
            throw new V2XException("SM2 signing failed", e);
        }
    }

    static boolean verify(byte[] publicKey, byte[] data, byte[] signature) {
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(false, publicKey(publicKey));
            signer.update(data, 0, data.length);
            return signer.verifySignature(signature);
        } catch (V2XException | RuntimeException e) {
            return false;
        }
    }

    /** SM2 public-key encryption (encrypt with a public key and random) or decryption (with a private key) */
    static byte[] sm2(boolean encrypt, CipherParameters key, byte[] data) throws V2XException {
        try {
            SM2Engine engine = new SM2Engine();
            engine.init(encrypt, key);
            return engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new V2XException("SM2 " + (encrypt ? "encryption" : "decryption") + " failed", e);
        }
    }

    /** SM4 in CCM mode with a 128-bit tag */
    static byte[] sm4(boolean encrypt, byte[] key, byte[] nonce, byte[] data) throws V2XException {
        try {
            CCMModeCipher ccm = CCMBlockCipher.newInstance(new SM4Engine());
            ccm.init(encrypt, new AEADParameters(new KeyParameter(key), 128, nonce));
            byte[] out = new byte[ccm.getOutputSize(data.length)];
            int n = ccm.processBytes(data, 0, data.length, out, 0);
            ccm.doFinal(out, n);
            return out;
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new V2XException("SM4 " + (encrypt ? "encryption" : "decryption") + " failed", e);
        }
    }

    static final class Out extends ByteArrayOutputStream {
        Out b(int value) {
            write(value);
            return this;
        }

        Out i(int value) {
            return raw(ByteBuffer.allocate(4).putInt(value).array());
        }

        Out l(long value) {
            return raw(ByteBuffer.allocate(8).putLong(value).array());
        }

        Out raw(byte[] bytes) {
            write(bytes, 0, bytes.length);
            return this;
        }

        /** length-prefixed; null is written as empty */
        Out bytes(byte[] bytes) {
            return bytes == null ? i(0) : i(bytes.length).raw(bytes);
        }
    }

    static final class In {
        private final ByteBuffer buf;

        In(byte[] data) throws V2XException {
            if (data == null) {
                throw new V2XException("no data");
            }
            buf = ByteBuffer.wrap(data);
        }

        private void need(int n) throws V2XException {
            if (n < 0 || buf.remaining() < n) {
                throw new V2XException("malformed data");
            }
        }

        int b() throws V2XException {
            need(1);
            return buf.get() & 0xff;
        }

        int i() throws V2XException {
            need(4);
            return buf.getInt();
        }

        long l() throws V2XException {
            need(8);
            return buf.getLong();
        }

        byte[] raw(int n) throws V2XException {
            need(n);
            byte[] bytes = new byte[n];
            buf.get(bytes);
            return bytes;
        }

        byte[] bytes() throws V2XException {
            return raw(i());
        }

        /** the bytes read so far: the part that a signature that follows covers */
        byte[] before() {
            return Arrays.copyOf(buf.array(), buf.position());
        }

        void end() throws V2XException {
            if (buf.hasRemaining()) {
                throw new V2XException("trailing bytes");
            }
        }
    }
}
