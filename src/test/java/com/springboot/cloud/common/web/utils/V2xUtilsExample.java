/*
 * Walks V2xUtils end to end from main, inside one Spring context that stays open for every step. A
 * single random generator makes three key pairs: the CA's, the device's signing key and the
 * device's encryption key. The CA key self-signs a root. The device's request is issued into a
 * certificate under that root. The parsed root then acts as the recipient of the device's
 * messages, as the key that opens them and as the chain anchor. Every stage reports through
 * step(), which throws on the first failure, so each later stage runs only after the earlier ones
 * passed.
 */
package com.springboot.cloud.common.web.utils;

import cn.com.syan.ccsa4pandassl.entity.CcsaCrt;
import cn.com.syan.ccsa4pandassl.entity.CcsaCsr;
import cn.com.syan.ccsa4pandassl.entity.CcsaPK;
import cn.com.syan.ccsa4pandassl.entity.CtrDrbgContext;
import cn.com.syan.v2x.crl.NativeCrl;
import com.springboot.cloud.common.core.entity.vo.V2XResult;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Starts V2xUtils as its Spring host does, then makes a root CA and a device certificate, sends a signed and
 * encrypted message and a certificate request from the device to the CA, and prints each step.
 */
public class V2xUtilsExample {
    /**
     * One PSID is used for both the signed message and the signed certificate request below.
     */
    private static final long PSID = 0x23;

    public static void main(String[] args) throws Exception {
        // The arguments are joined with single spaces and UTF-8 encoded, so args {"a", "b"} give
        // the three bytes of "a b". With no arguments the message is "hello V2X".
        byte[] message = String.join(" ", args.length > 0 ? args : new String[]{"hello V2X"}).getBytes(StandardCharsets.UTF_8);
        // Try-with-resources closes the context after the last step, and also when step() throws.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.springboot.cloud.common.web")) {
            // Called after the scan, as the test does before it checks the native debug levels.
            V2xUtils.setNativeDebug();
            System.out.println("native log level: " + V2xUtils.getLogLevel());
            CtrDrbgContext drbg = new CtrDrbgContext("example");
            CcsaPK caKey = CcsaPK.generateKeyPair(drbg);
            CcsaPK deviceKey = CcsaPK.generateKeyPair(drbg);
            CcsaPK deviceEncKey = CcsaPK.generateKeyPair(drbg);
            // Freed once all three keys exist; nothing later in main draws from it.
            drbg.free();
            // One immutable map serves the root, the request and the device certificate. It uses
            // the same key names and spelling as the tests' attribute().
            Map<String, Object> attribute = Map.of("region", "", "unit", "y", "validtityPeriod", 1, "crlseries", 1);

            byte[] root = V2xUtils.createSelfSignCert(caKey, attribute, null, null);
            step("root CA certificate", root.length + " bytes", V2xUtils.checkCrt(root));
            CcsaCrt ca = CcsaCrt.parseCrtBytes(root);
            byte[] csr = V2xUtils.createV2xCsrWithPermissions(deviceKey, deviceEncKey, attribute, null, null, List.of(), List.of(), List.of());
            step("device CSR", csr.length + " bytes", V2xUtils.checkCsr(csr));
            byte[] deviceCert = V2xUtils.issueCert(ca, caKey, deviceKey, CcsaCsr.parseCrtBytes(csr), attribute, null, false);
            step("device certificate", deviceCert.length + " bytes", V2xUtils.checkCrt(deviceCert));
            CcsaCrt device = CcsaCrt.parseCrtBytes(deviceCert);
            // The two-argument form checks the signing key and the form with true checks the
            // encryption key; j13 in the test shows that mixing them fails.
            step("device key pairs", "signing and encryption keys match the certificate",
                    V2xUtils.checkKeyPair(device, deviceKey) && V2xUtils.checkKeyPair(device, deviceEncKey, true));
            // A null CRL means no revocation check.
            step("certificate chain", "device certificate verifies against the CA", V2xUtils.verifyChainAndCrl(device, ca, null));

            V2XResult sent = V2xUtils.sigAndEnc(message, device, deviceKey, ca, PSID, 1);
            step("sigAndEnc", describe(sent), sent.getCode() == 200);
            // The CA's certificate and key open the message, and the CA is also the chain root;
            // null means no CRL.
            V2XResult opened = V2xUtils.decAndVerifyAndChain(sent.getData(), ca, caKey, ca, null);
            // The null guard lets a failed result print an empty message, so step() can report the
            // failure instead of a NullPointerException.
            step("decAndVerifyAndChain", describe(opened) + ", message \"" + new String(opened.getData() == null ? new byte[0] : opened.getData(), StandardCharsets.UTF_8) + "\"",
                    Arrays.equals(message, opened.getData()));

            byte[] signedCsr = V2xUtils.spduSignData(csr, PSID, device, deviceKey, 1);
            // Wrapping order matters: the signed request is put in a certificate-request SPDU and
            // only then encrypted to the CA. decAndVerifySpduScrData undoes these layers in the
            // reverse order, as in j8.
            byte[] request = V2xUtils.spduDataEncByCert(V2xUtils.spduDataEncByCsr(signedCsr), ca);
            // An empty NativeCrl revokes nothing, so the check passes, as j8 also shows.
            V2XResult received = V2xUtils.decAndVerifySpduScrData(request, ca, caKey, ca, new NativeCrl());
            step("decAndVerifySpduScrData", "request " + request.length + " bytes, " + describe(received)
                            + ", CSR matches: " + Arrays.equals(csr, received.getData()),
                    Arrays.equals(csr, received.getData()));
        }
    }

    /**
     * Gives, for example, "code 200, 57 bytes", or just "code 611" when there is no data.
     */
    private static String describe(V2XResult result) {
        return "code " + result.getCode() + (result.getData() == null ? "" : ", " + result.getData().length + " bytes");
    }

    /**
     * The status is padded to eight characters so the step names line up. Throwing here ends main
     * at the first failed step.
     */
    private static void step(String name, String result, boolean ok) {
        System.out.println((ok ? "ok      " : "FAILED  ") + name + ": " + result);
        if (!ok) {
            throw new IllegalStateException(name + " failed");
        }
    }
}
