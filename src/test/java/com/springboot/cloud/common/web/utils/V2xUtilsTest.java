/*
 * JUnit 5 tests of V2xUtils' request, certificate, signing and encryption helpers. setUp builds
 * static fixtures once: a CA root, an unrelated root otherCa, and a device certificate that the CA
 * issued over both device keys. No test reassigns these fixtures, and each test builds any further
 * certificates it needs. Many failures are checked through V2XResult codes (611, 612, 453, 400,
 * 704). Which code comes back depends on the overload called as well as on the fault, so each
 * assertion pins one combination.
 */
package com.springboot.cloud.common.web.utils;

import cn.com.syan.ccsa4pandassl.AppPermissionsContext;
import cn.com.syan.ccsa4pandassl.CertPermissionsContext;
import cn.com.syan.ccsa4pandassl.CraCaContext;
import cn.com.syan.ccsa4pandassl.entity.CcsaCrt;
import cn.com.syan.ccsa4pandassl.entity.CcsaCsr;
import cn.com.syan.ccsa4pandassl.entity.CcsaPK;
import cn.com.syan.ccsa4pandassl.entity.CtrDrbgContext;
import cn.com.syan.ccsa4pandassl.jni.NativeCcsa4pandassl;
import cn.com.syan.v2x.crl.NativeCrl;
import cn.com.syan.v2x.protocol.JProtocolV2;
import com.springboot.cloud.common.core.entity.vo.V2XResult;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class V2xUtilsTest {
    private static final byte[] MSG = "hello V2X".getBytes(StandardCharsets.UTF_8);
    private static final long PSID = 0x23;
    /**
     * One default-built context per list, reused for every request and issue call that takes
     * permissions.
     */
    private static final List<AppPermissionsContext> APPS = List.of(new AppPermissionsContext());
    private static final List<CertPermissionsContext> PERMS = List.of(new CertPermissionsContext());
    private static CcsaPK caKey, devKey, devEncKey, otherKey;
    private static CcsaCrt ca, dev, otherCa;

    /**
     * Returns a mutable HashMap because j9 and j11 add or remove the region key. The unit letter
     * scales the period; j11ValidityPeriodFollowsTheUnit traces h, d and w.
     */
    static Map<String, Object> attribute(String unit, int period) {
        Map<String, Object> attribute = new HashMap<>();
        attribute.put("region", "");
        attribute.put("unit", unit);
        attribute.put("validtityPeriod", period);
        attribute.put("crlseries", 1);
        return attribute;
    }

    /**
     * A fresh generator is made for each key and freed in finally, even when generation throws.
     */
    static CcsaPK newKey() {
        CtrDrbgContext drbg = new CtrDrbgContext("test");
        try {
            return CcsaPK.generateKeyPair(drbg);
        } finally {
            drbg.free();
        }
    }

    /**
     * Uses the same pattern as DateUtil. A negative count gives a future time, so daysAgo(-1) is
     * this time tomorrow.
     */
    static String daysAgo(int days) {
        return LocalDateTime.now().minusDays(days).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    @BeforeAll
    static void setUp() throws Exception {
        caKey = newKey();
        devKey = newKey();
        devEncKey = newKey();
        otherKey = newKey();
        ca = CcsaCrt.parseCrtBytes(V2xUtils.createSelfSignCert(caKey, attribute("y", 1), null, null));
        otherCa = CcsaCrt.parseCrtBytes(V2xUtils.createSelfSignCert(otherKey, attribute("y", 1), null, null));
        // The device request includes devEncKey, which the encryption tests (j4) and the key-pair
        // tests (j13) rely on; dev is valid for 30 days.
        byte[] csr = V2xUtils.createV2xCsrWithPermissions(devKey, devEncKey, attribute("d", 30), null, null, APPS, PERMS, PERMS);
        dev = CcsaCrt.parseCrtBytes(V2xUtils.issueCert(ca, caKey, devKey, CcsaCsr.parseCrtBytes(csr), attribute("d", 30), ca, false));
    }

    @Test
    void j1SpringSetsTheNativeDebugLevel() {
        // With no property set, the level read back is "7".
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.springboot.cloud.common.web")) {
            assertEquals("7", V2xUtils.getLogLevel());
        }
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The property source is added before scan and refresh so it is visible while the
            // beans are created. setNativeDebug then pushes level 3 into both native singletons.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("v2x-native.log-level", "3")));
            context.scan("com.springboot.cloud.common.web");
            context.refresh();
            V2xUtils.setNativeDebug();
            assertEquals(3, NativeCcsa4pandassl.getInstance().getDebug());
            assertEquals(3, JProtocolV2.getInstance().getDebug());
        }
    }

    @Test
    void j2UnsecuredDataRoundTrip() {
        assertArrayEquals(MSG, V2xUtils.getPlainDataFromUnsecureData(V2xUtils.spduUnSecureData(MSG)));
        // Null input gives null rather than an exception.
        assertNull(V2xUtils.getPlainDataFromUnsecureData(null));
    }

    @Test
    void j3SignAndVerify() {
        byte[] unsecure = V2xUtils.spduUnSecureData(MSG);
        byte[] signed = V2xUtils.spduSignData(unsecure, PSID, dev, devKey, 1);
        // getSignedPlaindata returns the inner unsecured SPDU, while verify unwraps it down to
        // MSG.
        assertArrayEquals(unsecure, V2xUtils.getSignedPlaindata(signed, dev).getPlain());
        assertArrayEquals(MSG, V2xUtils.verify(signed, dev).getData());
        // Without a certificate argument, verify still succeeds here because mode 1 embedded the
        // signer's certificate.
        assertArrayEquals(MSG, V2xUtils.verify(signed).getData());
        assertArrayEquals(unsecure, V2xUtils.getSignedPlaindataNoVerify(signed).getPlain());
        assertArrayEquals(MSG, V2xUtils.getSignedDataNoVerify(signed).getData());
        assertArrayEquals(dev.getCrtRaw(), V2xUtils.getCcsaCrtFromSpdu(signed).getCrtRaw());

        // Mode 0 carries only a digest of the signer, so no certificate can be pulled out of the
        // SPDU, but an explicit certificate still verifies it.
        byte[] digestSigned = V2xUtils.spduSignData(unsecure, PSID, dev, devKey, 0);
        assertArrayEquals(MSG, V2xUtils.verify(digestSigned, dev).getData());
        assertNull(V2xUtils.getCcsaCrtFromSpdu(digestSigned));
    }

    @Test
    void j3ChangedByteOrAnotherCertificateFailsVerification() {
        byte[] signed = V2xUtils.spduSignData(V2xUtils.spduUnSecureData(MSG), PSID, dev, devKey, 1);
        byte[] changed = signed.clone();
        // Flipping a single bit is enough to make getSignedPlaindata return null and verify answer
        // 612.
        changed[changed.length - 80] ^= 1;
        assertNull(V2xUtils.getSignedPlaindata(changed, dev));
        assertEquals(612, V2xUtils.verify(changed, dev).getCode());
        // A correct signature checked against the wrong certificate also gives 612, in both signer
        // modes.
        assertEquals(612, V2xUtils.verify(signed, ca).getCode());
        byte[] digestSigned = V2xUtils.spduSignData(V2xUtils.spduUnSecureData(MSG), PSID, dev, devKey, 0);
        assertEquals(612, V2xUtils.verify(digestSigned, ca).getCode());
        // An unknown signer mode, here 2, throws instead of returning a value.
        assertThrows(RuntimeException.class, () -> V2xUtils.spduSignData(MSG, PSID, dev, devKey, 2));
    }

    @Test
    void j4EncryptToACertificate() {
        byte[] enc = V2xUtils.spduDataEncByCert(MSG, dev);
        assertArrayEquals(MSG, V2xUtils.decUnSecureFromSpduData(enc, dev, devEncKey));
        // Only the device certificate together with its encryption key opens the data. Another
        // certificate gives null, and so does the device's signing key.
        assertNull(V2xUtils.decUnSecureFromSpduData(enc, ca, caKey));
        assertNull(V2xUtils.decUnSecureFromSpduData(enc, dev, devKey));
    }

    @Test
    void j5EncryptToAPublicKey() {
        byte[] enc = V2xUtils.spduDataEncByPubKey(MSG, devKey);
        assertArrayEquals(MSG, V2xUtils.decUnSecureFromSpduDataByKey(enc, devKey));
        assertThrows(RuntimeException.class, () -> V2xUtils.decUnSecureFromSpduDataByKey(enc, otherKey));
    }

    @Test
    void j6EncryptedDataStructure() throws Exception {
        // The bare encrypted structure, with no SPDU around it; a different certificate and key
        // pair give null.
        byte[] enc = V2xUtils.spduEncDataByCert(MSG, ca);
        assertArrayEquals(MSG, V2xUtils.decUnSecureFromSpduEncData(enc, ca, caKey));
        assertNull(V2xUtils.decUnSecureFromSpduEncData(enc, otherCa, otherKey));

        // Sixteen ASCII bytes make the 128-bit key SM4 needs.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] symm = V2xUtils.spduEncDataBySymm(key, MSG);
        // the stand-in's layout: recipient type, 12-byte nonce, length, SM4-CCM cipher text
        CCMModeCipher ccm = CCMBlockCipher.newInstance(new SM4Engine());
        // The nonce is bytes 1 to 12, and the 128-bit MAC means a 16-byte tag.
        ccm.init(false, new AEADParameters(new KeyParameter(key), 128, Arrays.copyOfRange(symm, 1, 13)));
        // The cipher text starts at 17 = 1 type byte + 12 nonce bytes + 4 length bytes.
        byte[] cipher = Arrays.copyOfRange(symm, 17, symm.length);
        byte[] plain = new byte[ccm.getOutputSize(cipher.length)];
        // CCM buffers in processBytes, so doFinal writes the plain text and checks the tag,
        // throwing if it does not match. The output size is the cipher length minus the 16-byte
        // tag.
        ccm.doFinal(plain, ccm.processBytes(cipher, 0, cipher.length, plain, 0));
        assertArrayEquals(MSG, plain);
    }

    @Test
    void j7SignAndEncryptThenDecryptAndVerify() {
        // sigAndEnc encrypts to ca, so ca and caKey are the recipient in each of the three opening
        // calls.
        byte[] enc = V2xUtils.sigAndEnc(MSG, dev, devKey, ca, PSID, 1).getData();
        assertArrayEquals(MSG, V2xUtils.decAndVerify(enc, ca, caKey).getData());
        assertArrayEquals(MSG, V2xUtils.decAndVerify(enc, ca, caKey, dev).getData());
        assertArrayEquals(MSG, V2xUtils.decAndVerifyAndChain(enc, ca, caKey, ca, null).getData());
    }

    @Test
    void j7EachFailureGivesItsCode() {
        byte[] enc = V2xUtils.sigAndEnc(MSG, dev, devKey, ca, PSID, 1).getData();
        // Wrong recipient with a signer certificate given: 611.
        assertEquals(611, V2xUtils.decAndVerify(enc, otherCa, otherKey, dev).getCode());
        // Right recipient but the wrong signer certificate: 612.
        assertEquals(612, V2xUtils.decAndVerify(enc, ca, caKey, otherCa).getCode());
        // Wrong recipient without a signer certificate: 400.
        assertEquals(400, V2xUtils.decAndVerify(enc, otherCa, otherKey).getCode());
        assertEquals(453, V2xUtils.decAndVerifyAndChain(enc, ca, caKey, otherCa, null).getCode());
        // A chain to the wrong root and a CRL that lists dev both give 453.
        assertEquals(453, V2xUtils.decAndVerifyAndChain(enc, ca, caKey, ca, new NativeCrl(dev)).getCode());
        byte[] digestEnc = V2xUtils.sigAndEnc(MSG, dev, devKey, ca, PSID, 0).getData();
        // With digest-only signing, the call with no signer certificate gives 400 and the chain
        // check gives 453.
        assertEquals(400, V2xUtils.decAndVerify(digestEnc, ca, caKey).getCode());
        assertEquals(453, V2xUtils.decAndVerifyAndChain(digestEnc, ca, caKey, ca, null).getCode());
        assertEquals(400, V2xUtils.decAndVerify(null, ca, caKey).getCode());
        assertEquals(400, V2xUtils.decAndVerifyAndChain(null, ca, caKey, ca, null).getCode());
        // Null input gives null here, not a failed V2XResult.
        assertNull(V2xUtils.sigAndEnc(null, dev, devKey, ca, PSID, 1));
    }

    @Test
    void j8CertificateRequestInAnSpdu() {
        byte[] csr = V2xUtils.createV2xCsr(devKey, attribute("w", 1), null, ca);
        byte[] signed = V2xUtils.spduSignData(csr, PSID, dev, devKey, 1);
        byte[] scr = V2xUtils.spduDataEncByCsr(signed);
        // Unwrapping returns the signed SPDU as it was, byte for byte.
        assertArrayEquals(signed, V2xUtils.getScrFromSpduData(scr));
        // Verifies with the given signer certificate and returns the bare request; the wrong
        // certificate gives null.
        assertArrayEquals(csr, V2xUtils.decBySpduScrData(signed, dev));
        assertNull(V2xUtils.decBySpduScrData(signed, ca));

        byte[] enc = V2xUtils.spduDataEncByCert(scr, ca);
        assertArrayEquals(csr, V2xUtils.decAndVerifySpduScrData(enc, ca, caKey).getData());
        assertArrayEquals(csr, V2xUtils.decAndVerifySpduScrData(enc, ca, caKey, ca, new NativeCrl()).getData());
        // Wrong root: 453. Wrong recipient: 400 in the five-argument form, 704 in the
        // three-argument form.
        assertEquals(453, V2xUtils.decAndVerifySpduScrData(enc, ca, caKey, otherCa, null).getCode());
        assertEquals(400, V2xUtils.decAndVerifySpduScrData(enc, otherCa, otherKey, ca, null).getCode());
        assertEquals(704, V2xUtils.decAndVerifySpduScrData(enc, otherCa, otherKey).getCode());
    }

    @Test
    void j9CertificateRequests() {
        assertTrue(V2xUtils.checkCsr(V2xUtils.createV2xCsr(devKey, attribute("m", 2), null, null)));
        Map<String, Object> regional = attribute("h", 48);
        // A region code supplied as a string.
        regional.put("region", "156");
        byte[] csr = V2xUtils.createV2xCsrWithPermissions(devKey, devEncKey, regional, null, new CraCaContext(), APPS, PERMS, PERMS);
        assertTrue(V2xUtils.checkCsr(csr));
        // One flipped bit near the end makes the request fail the check.
        csr[csr.length - 10] ^= 1;
        assertFalse(V2xUtils.checkCsr(csr));
        assertFalse(V2xUtils.checkCsr("not a csr".getBytes(StandardCharsets.UTF_8)));
        // Garbage and null give false rather than throwing.
        assertFalse(V2xUtils.checkCsr(null));
        Map<String, Object> noRegion = attribute("d", 1);
        noRegion.remove("region");
        // A map without the region key still yields a valid request.
        assertTrue(V2xUtils.checkCsr(V2xUtils.createV2xCsr(devKey, noRegion, null, null)));
    }

    @Test
    void j10SelfSignedCertificates() throws Exception {
        byte[] root = V2xUtils.createSelfSignCertWithPermission(caKey, devEncKey, attribute("y", 2), null, null, APPS, PERMS, PERMS);
        assertTrue(V2xUtils.checkCrt(root));
        CcsaCrt crt = CcsaCrt.parseCrtBytes(root);
        // A self-signed root is its own issuer, so it verifies with itself as the chain root.
        assertTrue(V2xUtils.verifyChainAndCrl(crt, crt, null));
        // The encryption key given at creation matches when checked with true.
        assertTrue(V2xUtils.checkKeyPair(crt, devEncKey, true));
        assertFalse(V2xUtils.checkCrt(MSG));
    }

    @Test
    void j11IssuingCertificates() throws Exception {
        CcsaCsr csr = CcsaCsr.parseCrtBytes(V2xUtils.createV2xCsr(devKey, attribute("d", 1), null, null));
        CraCaContext craCa = new CraCaContext();
        String now = daysAgo(0);
        // Six issue variants, all with the same request and keys; each result must chain to ca and
        // match devKey.
        List<byte[]> issued = List.of(
                V2xUtils.issueCert(ca, caKey, devKey, csr, attribute("y", 1), null, false),
                V2xUtils.issueCertWithPermissions(ca, caKey, devKey, csr, attribute("m", 1), craCa, false, APPS, PERMS, PERMS),
                V2xUtils.issueCert2(ca, caKey, devKey, csr, null, attribute("w", 1), ca, false, now),
                V2xUtils.issueCert2WithPermissions(ca, caKey, devKey, csr, null, attribute("d", 1), craCa, false, now, APPS, PERMS, PERMS),
                V2xUtils.issueCertWithNotBefore(ca, caKey, devKey, csr, attribute("h", 1), ca, false, now),
                V2xUtils.issueCertWithNotBeforeWithPermissions(ca, caKey, devKey, csr, attribute("d", 1), craCa, false, now, APPS, PERMS, PERMS));
        for (byte[] bytes : issued) {
            CcsaCrt crt = CcsaCrt.parseCrtBytes(bytes);
            assertTrue(V2xUtils.verifyChainAndCrl(crt, ca, null));
            assertTrue(V2xUtils.checkKeyPair(crt, devKey));
            // Each parsed certificate is freed in the loop.
            crt.free();
        }
        CcsaPK caPublicKeyOnly = CcsaPK.parsePublicPKBytes(ca.getTbs().getPublicKey());
        // A CA key that holds only a public key cannot sign, so issuing throws.
        assertThrows(RuntimeException.class, () -> V2xUtils.issueCert(ca, caPublicKeyOnly, devKey, csr, attribute("d", 1), null, false));
        Map<String, Object> noRegion = attribute("d", 1);
        noRegion.remove("region");
        assertTrue(V2xUtils.checkCrt(V2xUtils.issueCert(ca, caKey, devKey, csr, noRegion, null, false)));
    }

    @Test
    void j11ValidityPeriodFollowsTheUnit() throws Exception {
        // notBefore is 48 hours ago. One day ended 24 hours ago, so that certificate has expired.
        // One week runs 5 more days. 49 hours leaves one more hour, so both of those pass.
        String twoDaysAgo = daysAgo(2);
        CcsaCrt oneDay = CcsaCrt.parseCrtBytes(V2xUtils.issueCert2(ca, caKey, devKey, null, null, attribute("d", 1), null, false, twoDaysAgo));
        CcsaCrt oneWeek = CcsaCrt.parseCrtBytes(V2xUtils.issueCert2(ca, caKey, devKey, null, null, attribute("w", 1), null, false, twoDaysAgo));
        CcsaCrt fortyNineHours = CcsaCrt.parseCrtBytes(V2xUtils.issueCert2(ca, caKey, devKey, null, null, attribute("h", 49), null, false, twoDaysAgo));
        assertFalse(V2xUtils.verifyChainAndCrl(oneDay, ca, null));
        assertTrue(V2xUtils.verifyChainAndCrl(oneWeek, ca, null));
        assertTrue(V2xUtils.verifyChainAndCrl(fortyNineHours, ca, null));
        // "yesterday" is not yyyyMMddHHmmss, so issuing throws.
        assertThrows(RuntimeException.class, () -> V2xUtils.issueCert2(ca, caKey, devKey, null, null, attribute("d", 1), null, false, "yesterday"));
    }

    @Test
    void j12ChainAndCrl() throws Exception {
        // A CRL that lists only otherCa does not touch dev.
        assertTrue(V2xUtils.verifyChainAndCrl(dev, ca, new NativeCrl(otherCa)));
        assertFalse(V2xUtils.verifyChainAndCrl(dev, otherCa, null));
        assertFalse(V2xUtils.verifyChainAndCrl(dev, ca, new NativeCrl(dev)));
        // One hour from a start one day ago ended 23 hours ago.
        CcsaCrt expired = CcsaCrt.parseCrtBytes(V2xUtils.issueCertWithNotBefore(ca, caKey, devKey, null, attribute("h", 1), null, false, daysAgo(1)));
        assertFalse(V2xUtils.verifyChainAndCrl(expired, ca, null));
        // Starting tomorrow, the certificate is not yet valid.
        CcsaCrt notYet = CcsaCrt.parseCrtBytes(V2xUtils.issueCertWithNotBefore(ca, caKey, devKey, null, attribute("y", 1), null, false, daysAgo(-1)));
        assertFalse(V2xUtils.verifyChainAndCrl(notYet, ca, null));
    }

    @Test
    void j13KeyPairs() throws Exception {
        CcsaPK pub = CcsaPK.parsePublicPKBytes(dev.getTbs().getPublicKey());
        // The overload on two CcsaPK values returns an int, 0 for a match and any other value for
        // a mismatch. The certificate overloads return boolean.
        assertEquals(0, V2xUtils.checkKeyPair(pub, devKey));
        assertNotEquals(0, V2xUtils.checkKeyPair(pub, otherKey));
        assertTrue(V2xUtils.checkKeyPair(dev, devKey));
        assertTrue(V2xUtils.checkKeyPair(dev, devEncKey, true));
        // Without true, the encryption key is compared against the signing key and fails.
        assertFalse(V2xUtils.checkKeyPair(dev, devEncKey));
        assertFalse(V2xUtils.checkKeyPair(dev, otherKey, true));
    }
}
