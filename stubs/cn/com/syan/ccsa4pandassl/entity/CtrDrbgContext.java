/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/** The random source of keys, signatures and encryption: an SP 800-90A CTR DRBG seeded from the system. */
public class CtrDrbgContext extends NativeObject {
    final SecureRandom random;

    public CtrDrbgContext(String personalization) {
        random = new SP800SecureRandomBuilder(new SecureRandom(), false)
                .setPersonalizationString(personalization.getBytes(StandardCharsets.UTF_8))
                .buildCTR(AESEngine.newInstance(), 256, ByteBuffer.allocate(8).putLong(System.nanoTime()).array(), false);
    }
}
