/*
 * Wraps a native V2X security library so callers can build, sign, encrypt, decrypt, verify and
 * parse SPDU structures, and can issue certificates and certificate requests, all through plain
 * byte arrays. Each operation creates or parses a library object, runs a builder or getter chain
 * on it, and frees what it created in a finally block. Composite methods such as decAndVerify,
 * verify and sigAndEnc chain the lower-level ones in a fixed order: decrypt with the recipient
 * certificate and private key, check the signature, then unwrap the unsecured-data layer. Each
 * failing step maps to its own numeric V2XResult code. The issue and create methods share one
 * attribute-map parsing that turns a unit and a validity count into a period and a duration type.
 * A log level injected by Spring is pushed into both native layers by setNativeDebug.
 */
package com.springboot.cloud.common.web.utils;

import cn.com.syan.ccsa4pandassl.AppPermissionsContext;
import cn.com.syan.ccsa4pandassl.CertIdContext;
import cn.com.syan.ccsa4pandassl.CertPermissionsContext;
import cn.com.syan.ccsa4pandassl.CraCaContext;
import cn.com.syan.ccsa4pandassl.RegionContext;
import cn.com.syan.ccsa4pandassl.entity.CcsaCrt;
import cn.com.syan.ccsa4pandassl.entity.CcsaCsr;
import cn.com.syan.ccsa4pandassl.entity.CcsaPK;
import cn.com.syan.ccsa4pandassl.entity.CcsaSpdu;
import cn.com.syan.ccsa4pandassl.entity.CcsaSpduEnc;
import cn.com.syan.ccsa4pandassl.entity.CcsaSpduScr;
import cn.com.syan.ccsa4pandassl.entity.CcsaSpduSignPlainData;
import cn.com.syan.ccsa4pandassl.entity.CcsaWriteCrt;
import cn.com.syan.ccsa4pandassl.entity.CcsaWriteCsr;
import cn.com.syan.ccsa4pandassl.entity.CcsaWriteSpdu;
import cn.com.syan.ccsa4pandassl.entity.CcsaWriteSpduEnc;
import cn.com.syan.ccsa4pandassl.entity.CtrDrbgContext;
import cn.com.syan.ccsa4pandassl.exception.V2XException;
import cn.com.syan.ccsa4pandassl.jni.NativeCcsa4pandassl;
import cn.com.syan.ccsa4pandassl.model.DurationType;
import cn.com.syan.ccsa4pandassl.model.MD_TYPE;
import cn.com.syan.jcee.utils.codec.binary.Base64;
import cn.com.syan.v2x.crl.NativeCrl;
import cn.com.syan.v2x.protocol.JProtocolV2;

import com.springboot.cloud.common.core.entity.vo.V2XResult;
import com.springboot.cloud.common.core.util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so that the instance setter below receives the configured log level.
 * Apart from that setter and one private helper, every method is static and is called without an
 * instance.
 */
@Component
public class V2xUtils {
    private final static Logger log = LoggerFactory.getLogger(V2xUtils.class);
    /**
     * Shared by the whole process and written only through setLogLevel. It stays null until Spring
     * has created this bean and injected the property.
     */
    private static String logLevel;

    /**
     * Returns the raw configured string without parsing it, so it is null before injection.
     */
    public static String getLogLevel() {
        return logLevel;
    }

    /**
     * Uses "7" when the property is absent. The instance setter writes into the static field
     * because Spring injects values through bean methods, not into statics directly.
     */
    @Value("${v2x-native.log-level:7}")
    public void setLogLevel(String logLevel) {
        V2xUtils.logLevel = logLevel;
    }

    /**
     * Parses the stored string on every call and applies the same level to both native libraries.
     * If injection has not happened yet, the value is null and Integer.valueOf throws
     * NumberFormatException. A non-numeric property throws the same way.
     */
    public static void setNativeDebug() {
        NativeCcsa4pandassl.getInstance().setDebug(Integer.valueOf(logLevel));
        JProtocolV2.getInstance().setDebug(Integer.valueOf(logLevel));
    }

    /**
     * Parses the outer SPDU and returns its SCR part. A null input or a V2XException yields null,
     * and the failure case logs the whole input in Base64 for diagnosis.
     */
    public static byte[] getScrFromSpduData(byte[] cipherData) {
        if (cipherData == null) {
            log.error("输入参数有误");
            return null;
        }
        // Declared before the try so that the finally block can free the parsed object even when
        // getScr throws after parsing succeeded.
        CcsaSpdu ccsaSpdu = null;
        try {
            ccsaSpdu = CcsaSpdu.parseSPDUBytes(cipherData);
            // The byte array is fetched before the finally block frees ccsaSpdu.
            return ccsaSpdu.getScr();
        } catch (V2XException e) {
            log.error("从SPDU 取出SCR 出错,原文的base64 编码是 {}", Base64.encodeBase64String(cipherData));
            return null;
        } finally {
            if (ccsaSpdu != null) {
                ccsaSpdu.free();
            }
        }
    }

    /**
     * Parses SCR bytes, attaches the given certificate and returns the CSR data from the SCR. The
     * certificate must be attached before getCsrData. Null inputs and library failures return
     * null. The caller keeps ownership of crt, and only the parsed SCR is freed here.
     */
    public static byte[] decBySpduScrData(byte[] cipherData, CcsaCrt crt) {
        if (cipherData == null || crt == null) {
            log.error("输入参数有误");
            return null;
        }
        CcsaSpduScr ccsaSpduScr = null;
        try {
            ccsaSpduScr = CcsaSpduScr.parseSCRBytes(cipherData).setCcsaCrt(crt);
            return ccsaSpduScr.getCsrData();
        } catch (V2XException e) {
            log.error("解密SPDU，获取csr原文失败");
            return null;
        } finally {
            if (ccsaSpduScr != null) {
                ccsaSpduScr.free();
            }
        }
    }

    /**
     * Runs the full request path in four steps: decrypt the outer SPDU with the receiver
     * certificate and private key, parse the decrypted bytes as an SPDU, take its SCR, then read
     * the signer certificate embedded in that SCR and use it to extract the CSR. Results differ by
     * step: null for bad input, a missing signer certificate or a library exception; fail(704)
     * when decryption fails; fail(700) when no SCR is found; fail(701) when no CSR comes out;
     * success with the CSR bytes otherwise.
     */
    public static  V2XResult decAndVerifySpduScrData(byte[] cipherData, CcsaCrt recCrt, CcsaPK recPk) {
        if (cipherData == null || recCrt == null || recPk == null) {
            log.error("输入参数有误");
            return null;
        }
        // Returns null for any decryption problem, because decUnSecureFromSpduData swallows its
        // own V2XException. The check below is therefore the only decryption-failure signal.
        byte[] signed_ra_ec_req_oer = decUnSecureFromSpduData(cipherData, recCrt, recPk);
        //解密,如果解密失败,直接返回错误
        if (signed_ra_ec_req_oer == null) {
            log.error("解密spdu 出错,原文是 {},证书是 {} ", Base64.encodeBase64String(cipherData), Base64.encodeBase64String(recCrt.getCrtRaw()));
            return V2XResult.fail(704);
        }

        //做数字签名校验,如果校验通过,就可以直接取出SCR里面的CSR
        CcsaSpdu ccsaSpdu = null;
        CcsaSpduScr spdu = null;
        // The signer certificate comes out of the SCR, so this method owns it and frees it in the
        // finally block. The caller's recCrt and recPk are never freed here.
        CcsaCrt sendCrt = null;
        try {
            //根据SPDU get scr
            ccsaSpdu = CcsaSpdu.parseSPDUBytes(signed_ra_ec_req_oer);
            byte[] scr = ccsaSpdu.getScr();
            if (scr == null) {
                log.error("解密后SPDU 取出scr结果出错，解密后SPDU 原文是 {},证书是 {} ", Base64.encodeBase64String(signed_ra_ec_req_oer), Base64.encodeBase64String(recCrt.getCrtRaw()));
                return V2XResult.fail(700);
            }
            // The SCR is parsed a second time as a CcsaSpduScr because the signer certificate and
            // the CSR are read from that type, not from the outer CcsaSpdu.
            spdu = CcsaSpduScr.parseSCRBytes(scr);
            sendCrt = spdu.getSignerCrt();
            if (sendCrt == null) {
                log.error("从SPDU 结构取出证书出错,SPDU 原文是 {}", Base64.encodeBase64String(scr));
                return  null;
            }
            //验证签名
            spdu.setCcsaCrt(sendCrt);
            byte[] csrData = spdu.getCsrData();
            if (csrData == null) {
                log.error("从SPDUSCR 结构取出CSR出错,SPDU 原文是 {}", Base64.encodeBase64String(scr));
                return V2XResult.fail(701);
            }
            return V2XResult.success(csrData);
        } catch (V2XException e) {
            log.error("SPDU 解密验证签名取出csr 报错");
            return null;
        } finally {
            if (ccsaSpdu != null) {
                ccsaSpdu.free();
            }
            if (spdu != null) {
                spdu.free();
            }
            if (sendCrt != null) {
                sendCrt.free();
            }
        }
    }

    /**
     * Same decrypt, parse and extract path as the overload above, with a certificate-chain and CRL
     * check placed between obtaining the signer certificate and extracting the CSR. Every path
     * returns a V2XResult: 453 when the signer certificate is missing or fails the chain or CRL
     * check, and 400 for bad input, decryption failure, a missing SCR or CSR, or a V2XException.
     * caCrt is not null-checked here, but verifyChainAndCrl dereferences it, so it must be
     * non-null. nativeCrl may be null.
     */
    public static  V2XResult decAndVerifySpduScrData(byte[] cipherData, CcsaCrt recCrt, CcsaPK recPk, CcsaCrt caCrt, NativeCrl nativeCrl) {
        if (cipherData == null || recCrt == null || recPk == null) {
            log.error("输入参数有误");
            return V2XResult.fail(400);
        }
        // Null here covers every decryption failure, because the helper logs and swallows its own
        // exception.
        byte[] signed_ra_ec_req_oer = decUnSecureFromSpduData(cipherData, recCrt, recPk);
        //解密,如果解密失败,直接返回错误
        if (signed_ra_ec_req_oer == null) {
            log.error("dec spdu error,cipherData is {},cert is {} ", Base64.encodeBase64String(cipherData), Base64.encodeBase64String(recCrt.getCrtRaw()));
            return V2XResult.fail(400);
        }

        //做数字签名校验,如果校验通过,就可以直接取出SCR里面的CSR
        CcsaSpdu ccsaSpdu = null;
        CcsaSpduScr spdu = null;
        CcsaCrt sendCrt = null;
        try {           
            ccsaSpdu = CcsaSpdu.parseSPDUBytes(signed_ra_ec_req_oer);
            byte[] scr = ccsaSpdu.getScr();
            if (scr == null) {
                log.error("dec SPDU get scr error，dec SPDU cipherData {},cert is {} ", Base64.encodeBase64String(signed_ra_ec_req_oer), Base64.encodeBase64String(recCrt.getCrtRaw()));
                return V2XResult.fail(400);
            }
            // Parsed as a CcsaSpduScr so that the signer certificate and the CSR can be read from
            // the SCR.
            spdu = CcsaSpduScr.parseSCRBytes(scr);
            sendCrt = spdu.getSignerCrt();
            if (sendCrt == null) {
                log.error("There is an error in taking the certificate from the SPDU structure {}", Base64.encodeBase64String(scr));
                return  V2XResult.fail(453);
            }
            //验证证书链和CRL
            boolean isVerify = verifyChainAndCrl(sendCrt, caCrt, nativeCrl);
            if (!isVerify) {
                log.error("Failed to verify certificate chain and CRL, certificate chain is {}", Base64.encodeBase64String(sendCrt.getCrtRaw()));
                return V2XResult.fail(453);
            }
            
            //验证签名
            spdu.setCcsaCrt(sendCrt);
            byte[] csrData = spdu.getCsrData();
            if (csrData == null) {
                log.error("Error in get out CSR from spduscr structure {}", Base64.encodeBase64String(scr));
                return V2XResult.fail(400);
            } 
            return V2XResult.success(csrData);
        } catch (V2XException e) {
            log.error("SPDU 解密验证签名取出csr 报错");
            return V2XResult.fail(400);
        } finally {
            if (ccsaSpdu != null) {
                ccsaSpdu.free();
            }
            if (spdu != null) {
                spdu.free();
            }
            if (sendCrt != null) {
                sendCrt.free();
            }
        }
    }

    /**
     * Wraps plain bytes in an unsecured-data SPDU, which is the innermost layer that sigAndEnc
     * signs and that getPlainDataFromUnsecureData unwraps. There is no null check. A library
     * failure throws RuntimeException rather than returning null.
     */
    public static byte[] spduUnSecureData(byte[] plaindata) {
        CcsaWriteSpdu ccsaWriteSpdu = null;
        try {
            ccsaWriteSpdu = new CcsaWriteSpdu();
            // The writer is a fluent builder: setPlain stores the payload, and the final call
            // produces the encoded bytes.
            return ccsaWriteSpdu.setPlain(plaindata).secure_data_set_unsecured_data();
        } catch (V2XException e) {
            log.error("转 spduUnSecureData 出错");
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ccsaWriteSpdu != null) {
                ccsaWriteSpdu.free();
            }
        }
    }

    /**
     * Inverse of spduUnSecureData: parses the bytes and returns the wrapped payload. This is the
     * last step of decAndVerify, verify and getSignedDataNoVerify. It returns null on null input
     * or a V2XException, and callers map that null to code 613 or 400.
     */
    public static byte[] getPlainDataFromUnsecureData(byte[] unsecureData) {
        if (unsecureData == null) {
            log.error("输入参数有误");
            return null;
        }
        CcsaSpdu ccsaSpdu = null;
        try {
            ccsaSpdu = CcsaSpdu.parseSPDUBytes(unsecureData);
            return ccsaSpdu.getUnSecurePlainData();
        } catch (V2XException e) {
            log.error("从 spduUnSecureData 取出原文出错");
            return null;
        } finally {
            if (ccsaSpdu != null) {
                ccsaSpdu.free();
            }
        }
    }

    /**
     * Builds a signed SPDU over plaindata, which is normally the output of spduUnSecureData. It
     * uses the given PSID, the signer certificate and private key, and the signer type. Missing
     * inputs return null, while a library failure throws RuntimeException. The caller keeps
     * ownership of signer and signerPk.
     */
    public static byte[] spduSignData(byte[] plaindata, long psid, CcsaCrt signer, CcsaPK signerPk, int signerType) {
        if (plaindata == null || signer == null || signerPk == null) {
            log.error("输入参数有误");
            return null;
        }
        CtrDrbgContext ctrDrbgContext = null;
        CcsaWriteSpdu ccsaWriteSpdu = null;
        try {
            ccsaWriteSpdu = new CcsaWriteSpdu();
            // Each call builds and frees its own random-generator context, so no generator state
            // is shared between calls or threads.
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            return ccsaWriteSpdu.setPlain(plaindata).setPsid(psid).setSigner(signer).setSignerPK(signerPk).setSigner_type(signerType).setDrbgContext(ctrDrbgContext).spdu_sign();
        } catch (V2XException e) {
            log.error("SPDU 签名出错");
            throw new RuntimeException("SPDU failed");
        } finally {
            // Frees the generator and the writer independently. Either may still be null if its
            // constructor threw, hence the separate checks.
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
            if (ccsaWriteSpdu != null) {
                ccsaWriteSpdu.free();
            }
        }
    }

    /**
     * Parses a signed SPDU, attaches crt through setRecipientCrt and asks for the signed plain
     * data, which performs the check against that certificate. Null input and a V2XException both
     * return null, and decAndVerify and verify treat that null as a failed signature (612).
     */
    public static CcsaSpduSignPlainData getSignedPlaindata(byte[] signedData, CcsaCrt crt) {
        if (signedData == null || crt == null) {
            log.error("输入参数有误");
            return null;
        }
        CcsaSpdu ccsaSpdu = null;
        try {
            ccsaSpdu = CcsaSpdu.parseSPDUBytes(signedData).setRecipientCrt(crt);
            // The returned object is obtained before ccsaSpdu is freed in the finally block.
            // Callers read its plain bytes afterwards through getPlain.
            return ccsaSpdu.getSignedPlainData();
        } catch (V2XException e) {
            log.error("验证签名出错,SPDU 原文是 {} ,crt 是 {}", Base64.encodeBase64String(signedData), Base64.encodeBase64String(crt.getCrtRaw()));
            return null;
        } finally {
            if (ccsaSpdu != null) {
                ccsaSpdu.free();
            }
        }
    }

    /**
     * Same parse as getSignedPlaindata but with no certificate attached, using
     * getSignedPlainDataNoVerify, so any well-formed signed SPDU yields its content. Used only by
     * getSignedDataNoVerify in this class.
     */
    public static CcsaSpduSignPlainData getSignedPlaindataNoVerify(byte[] signedData) {
        if (signedData == null) {
            log.error("输入参数有误");
            return null;
        }
        CcsaSpdu ccsaSpdu = null;
        try {
            ccsaSpdu = CcsaSpdu.parseSPDUBytes(signedData);
            return ccsaSpdu.getSignedPlainDataNoVerify();
        } catch (V2XException e) {
            log.error("从签名结构直接取出原文 出错");
            return null;
        } finally {
            if (ccsaSpdu != null) {
                ccsaSpdu.free();
            }
        }
    }

    /**
     * Encrypts plaindata for the holder of crt through the certificate-recipient form. This is the
     * last step of sigAndEnc. Unlike spduSignData, a library failure here returns null instead of
     * throwing, which sigAndEnc turns into 704.
     */
    public static byte[] spduDataEncByCert(byte[] plaindata, CcsaCrt crt) {
        if (plaindata == null || crt == null) {
            log.error("输入参数有误");
            return null;
        }
        CtrDrbgContext ctrDrbgContext = null;
        CcsaWriteSpdu ccsaWriteSpdu = null;
        try {
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            ccsaWriteSpdu = new CcsaWriteSpdu();
            // The recipient certificate, the payload and the generator must all be set before the
            // encrypt call. The generator context is freed right after the call returns.
            return ccsaWriteSpdu.setRecipientCert(crt).setPlain(plaindata).setDrbgContext(ctrDrbgContext).encrypted_data_add_cert_pk_recipient();
        } catch (V2XException e) {
            log.error("SPDU 加密出错");
            return null;
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
            if (ccsaWriteSpdu != null) {
                ccsaWriteSpdu.free();
            }
        }
    }

    /**
     * Same as spduDataEncByCert but addresses the recipient by a bare public key instead of a
     * certificate. Failures, including null inputs, return null.
     */
    public static byte[] spduDataEncByPubKey(byte[] plaindata, CcsaPK pubKey) {
        if (plaindata == null || pubKey == null) {
            log.error("输入参数有误");
            return null;
        }
        CtrDrbgContext ctrDrbgContext = null;
        CcsaWriteSpdu ccsaWriteSpdu = null;
        try {
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            ccsaWriteSpdu = new CcsaWriteSpdu();
            // The generator is created before the writer, the reverse of spduSignData. The finally
            // block frees both regardless of which one failed.
            return ccsaWriteSpdu.setRecipientPubKey(pubKey).setPlain(plaindata).setDrbgContext(ctrDrbgContext).encrypted_data_add_rek_pk_recipinfo();
        } catch (V2XException e) {
            log.error("SPDU 公钥加密出错");
            return null;
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
            if (ccsaWriteSpdu != null) {
                ccsaWriteSpdu.free();
            }
        }
    }

    /**
     * Wraps CSR bytes into an SPDU through secure_data_set_crt_req. The writer is constructed
     * before the try, so it is never null in the finally block. A library failure throws
     * RuntimeException, while a null input returns null.
     */
    public static byte[] spduDataEncByCsr(byte[] plaindata) {
        if (plaindata == null) {
            log.error("输入参数有误");
            return null;
        }
        CtrDrbgContext ctrDrbgContext = null;
        CcsaWriteSpdu ccsaWriteSpdu = new CcsaWriteSpdu();
        try {
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            return ccsaWriteSpdu.setCsr(plaindata).secure_data_set_crt_req();
        } catch (V2XException e) {
            log.error("csr SPDU加密出错");
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
            if (ccsaWriteSpdu != null) {
                ccsaWriteSpdu.free();
            }
        }
    }

    /**
     * Decrypts an SPDU addressed to a certificate: it attaches the recipient certificate and its
     * private key, then calls getCertPlainData. All failures return null. decAndVerify,
     * decAndVerifyAndChain and both decAndVerifySpduScrData overloads call it first and map the
     * null to their own codes (611, 400 or 704).
     */
    public static byte[] decUnSecureFromSpduData(byte[] encData, CcsaCrt crt, CcsaPK ccsaPK) {
        if (encData == null || crt == null || ccsaPK == null) {
            log.error("输入参数有误");
            return null;
        }
        CcsaSpdu ccsaSpdu = null;
        try {
            // The certificate and the key are attached before getCertPlainData is called. The key
            // must be the private key that matches crt.
            ccsaSpdu = CcsaSpdu.parseSPDUBytes(encData).setRecipientCrt(crt).setRecipientPrivateKey(ccsaPK);
            return ccsaSpdu.getCertPlainData();
        } catch (V2XException e) {
            log.error("spdu 解密出错");
            return null;
        } finally {
            if (ccsaSpdu != null) {
                ccsaSpdu.free();
            }
        }
    }

    /**
     * Key-only counterpart of decUnSecureFromSpduData. It attaches ccsaPK through
     * setRecipientPublicKey and reads getRekPlainData. Null inputs return null, but a library
     * failure throws RuntimeException without logging.
     */
    public static byte[] decUnSecureFromSpduDataByKey(byte[] encData, CcsaPK ccsaPK) {
        if (encData == null || ccsaPK == null) {
            log.error("输入参数有误");
            return null;
        }
        CcsaSpdu ccsaSpdu = null;
        try {
            ccsaSpdu = CcsaSpdu.parseSPDUBytes(encData).setRecipientPublicKey(ccsaPK);
            return ccsaSpdu.getRekPlainData();
        } catch (V2XException e) {
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ccsaSpdu != null) {
                ccsaSpdu.free();
            }
        }
    }

    /**
     * Encrypts through the CcsaWriteSpduEnc type rather than CcsaWriteSpdu.
     * decUnSecureFromSpduEncData parses with the matching CcsaSpduEnc reader. Failures return
     * null.
     */
    public static byte[] spduEncDataByCert(byte[] plaindata, CcsaCrt crt) {
        if (plaindata == null || crt == null) {
            log.error("输入参数有误");
            return null;
        }
        CtrDrbgContext ctrDrbgContext = null;
        // Created before the try, so the finally block can free it unconditionally. If the
        // constructor throws, the exception escapes before the try is entered.
        CcsaWriteSpduEnc ccsaWriteSpduEnc = new CcsaWriteSpduEnc();
        try {
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            return ccsaWriteSpduEnc.setRecipientCert(crt).setPlain(plaindata).setDrbgContext(ctrDrbgContext).encrypted_data_add_cert_pk_recipient();
        } catch (V2XException e) {
            log.error("spduenc 结构加密出错");
            return null;
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
            if (ccsaWriteSpduEnc != null) {
                ccsaWriteSpduEnc.free();
            }
        }
    }

    /**
     * Encrypts seed under a caller-supplied symmetric key through the same CcsaWriteSpduEnc
     * writer. A null key or seed, or any library failure, yields null.
     */
    public static byte[] spduEncDataBySymm(byte[] symmKey, byte[] seed) {
        if (symmKey == null || seed == null) {
            log.error("输入参数有误");
            return null;
        }
        CtrDrbgContext ctrDrbgContext = null;
        CcsaWriteSpduEnc ccsaWriteSpduEnc = null;
        try {
            ccsaWriteSpduEnc = new CcsaWriteSpduEnc();
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            return ccsaWriteSpduEnc.setSymm(symmKey).setDrbgContext(ctrDrbgContext).setPlain(seed).encrypted_data_add_symm_recipien();
        } catch (V2XException e) {
            log.error("spduenc 结构 对称加解密出错");
            return null;
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
            if (ccsaWriteSpduEnc != null) {
                ccsaWriteSpduEnc.free();
            }
        }
    }

    /**
     * Reader for output built with CcsaWriteSpduEnc and a certificate recipient. It attaches the
     * recipient certificate and private key, then returns the decrypted bytes. Any failure returns
     * null after logging.
     */
    public static byte[] decUnSecureFromSpduEncData(byte[] encData, CcsaCrt crt, CcsaPK ccsaPK) {
        if (encData == null || crt == null || ccsaPK == null) {
            log.error("输入参数有误");
            return null;
        }
        CcsaSpduEnc ccsaSpduEnc = null;
        try {
            ccsaSpduEnc = CcsaSpduEnc.parseSPDUBytes(encData).setRecipientCrt(crt).setRecipientPrivateKey(ccsaPK);
            return ccsaSpduEnc.getCertPlainData();
        } catch (V2XException e) {
            log.error("spduenc 结构解密出错");
            return null;
        } finally {
            if (ccsaSpduEnc != null) {
                ccsaSpduEnc.free();
            }
        }
    }

    /**
     * Issues a version-3 certificate signed by issueCrt and issuePk for subjectPk and csr. It uses
     * an SM3 digest, a not-before time from DateUtil, CRL information from crlcacrt, and a region,
     * period and CRL series read from the attribute map. The map keys read are region, unit,
     * validtityPeriod and crlseries. A V2XException is logged and rethrown as RuntimeException, so
     * callers never receive null from a library failure.
     */
    public static byte[] issueCert(CcsaCrt issueCrt, CcsaPK issuePk, CcsaPK subjectPk, CcsaCsr csr, Map attribute, CcsaCrt crlcacrt, boolean selfSign) {
        CtrDrbgContext ctrDrbgContext = null;
        // A missing region becomes the empty string, which getRegion encodes as region type 0
        // instead of failing.
        String region = Objects.toString(attribute.get("region"), "");
        // The cast requires a String value. A missing unit gives null, and the switch on a null
        // string throws NullPointerException before any native object is created.
        String unit = (String) attribute.get("unit");
        // A missing key turns into the text "null", which Long.valueOf rejects with
        // NumberFormatException. The value must therefore be present and numeric.
        String validtityPeriod = String.valueOf(attribute.get("validtityPeriod"));
        String crlseries = String.valueOf(attribute.get("crlseries"));
        DurationType durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
        long validity = Long.valueOf(validtityPeriod);
        long period = validity;
        // Converts the validity into either years or hours. For example, "y" with 2 stays 2 years,
        // "m" with 3 gives 3*24*30 = 2160 hours, "w" with 2 gives 336 hours, and "d" with 5 gives
        // 120 hours. Any other unit keeps the raw number as hours. A large validity can overflow
        // the long multiplication without an error.
        switch (unit) {
            case "y":
                period = validity;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_YEARS;
                break;
            case "m":
                period = validity * 24 * 30;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "w":
                period = validity * 24 * 7;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "d":
                period = validity * 24;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            default:
                break;
        }
        // Only V2XException is caught. A NumberFormatException from crlseries or a non-numeric
        // region escapes unchanged, and the finally block still frees the generator.
        try {
            //随机数引擎
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            //证书撤销信息
            CraCaContext craCaContext = new CraCaContext();
            // CRL information is built from a certificate here. The WithPermissions variants
            // instead take a ready CraCaContext from the caller.
            craCaContext.setCcsaCrt(crlcacrt);
            //地理域
            RegionContext regionContext = getRegion(region);
            // Not-before is taken from DateUtil at the moment of issuing. The issueCert2 and
            // WithNotBefore variants take it from the caller instead.
            String notBefore = DateUtil.getNotBefore();
            // The builder collects every field and only generateCert produces the encoded bytes.
            // The period value and the duration type must come from the same switch branch, or the
            // validity is read in the wrong unit.
            return new CcsaWriteCrt().setVersion(3L).setNot_before(notBefore).setIssueCrt(issueCrt).setIssuePkey(issuePk).setMd(MD_TYPE.MBEDTLS_MD_SM3).setCraCaContext(craCaContext).setCsr(csr).setCrl_series(Integer.valueOf(crlseries)).setPeriod_type(durationType).setSubjectKey(subjectPk).setPeriod(period).setDrbgContext(ctrDrbgContext).setRegionContext(regionContext).generateCert();
        } catch (V2XException e) {
            log.error("[{}]", e.getMessage(), e);
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
        }
    }

    /**
     * Same as issueCert, but it takes a prebuilt CraCaContext and adds application permissions,
     * issuing permissions and request permissions to the certificate. Parsing of the attribute map
     * and the failure behaviour are identical.
     */
    public static byte[] issueCertWithPermissions(CcsaCrt issueCrt, CcsaPK issuePk, CcsaPK subjectPk, CcsaCsr csr, Map attribute, CraCaContext craCaContext, boolean selfSign,
                                                  List<AppPermissionsContext> appPermissionsContextList,
                                                  List<CertPermissionsContext> issueList,
                                                  List<CertPermissionsContext> requestList) {
        CtrDrbgContext ctrDrbgContext = null;
        String region = Objects.toString(attribute.get("region"), "");
        String unit = (String) attribute.get("unit");
        String validtityPeriod = String.valueOf(attribute.get("validtityPeriod"));
        String crlseries = String.valueOf(attribute.get("crlseries"));
        DurationType durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS; 
        long validity = Long.valueOf(validtityPeriod);
        long period = validity;
        // Same conversion as issueCert. For example, "d" with 30 gives 720 hours and "y" with 1
        // stays 1 year.
        switch (unit) {
            case "y":
                period = validity;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_YEARS;
                break;
            case "m":
                period = validity * 24 * 30;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "w":
                period = validity * 24 * 7;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "d":
                period = validity * 24;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            default:
                break;
        }
        try {
            //随机数引擎
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            //地理域
            RegionContext regionContext = getRegion(region);
            String notBefore = DateUtil.getNotBefore();
            // The three permission lists are passed through as given; empty or null lists are
            // handed to the builder unchanged.
            return new CcsaWriteCrt().setVersion(3L).setNot_before(notBefore).setIssueCrt(issueCrt).setIssuePkey(issuePk).setMd(MD_TYPE.MBEDTLS_MD_SM3).setCraCaContext(craCaContext).setCsr(csr).setCrl_series(Integer.valueOf(crlseries)).setPeriod_type(durationType).setSubjectKey(subjectPk).setPeriod(period).setDrbgContext(ctrDrbgContext).setRegionContext(regionContext).setAppPermissionsContexts(appPermissionsContextList).setIssueCertPermissionsContexts(issueList).setRequestPermissionsContexts(requestList).generateCert();
        } catch (V2XException e) {
            log.error("[{}]", e.getMessage(), e);
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
        }
    }

    /**
     * Variant of issueCert that also sets a caller-supplied CertIdContext and uses the caller's
     * notBefore string instead of the current time. The CRL context is still built from crlcacrt.
     */
    public static byte[] issueCert2(CcsaCrt issueCrt, CcsaPK issuePk, CcsaPK subjectPk, CcsaCsr csr, CertIdContext certIdContext, Map attribute, CcsaCrt crlcacrt, boolean selfSign, String notBefore) {
        CtrDrbgContext ctrDrbgContext = null;
        String region = Objects.toString(attribute.get("region"), "");
        String unit = (String) attribute.get("unit");
        String validtityPeriod = String.valueOf(attribute.get("validtityPeriod"));
        String crlseries = String.valueOf(attribute.get("crlseries"));
        DurationType durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
        long validity = Long.valueOf(validtityPeriod);
        long period = validity;
        // Same conversion. For example, "w" with 1 gives 168 hours and "m" with 12 gives 8640
        // hours.
        switch (unit) {
            case "y":
                period = validity;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_YEARS;
                break;
            case "m":
                period = validity * 24 * 30;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "w":
                period = validity * 24 * 7;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "d":
                period = validity * 24;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            default:
                break;
        }
        try {
            //随机数引擎
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            //证书撤销信息
            CraCaContext craCaContext = new CraCaContext();
            craCaContext.setCcsaCrt(crlcacrt);
            //地理域
            RegionContext regionContext = getRegion(region);
            // notBefore is passed through without parsing here, so its format must match what the
            // certificate writer expects.
            return new CcsaWriteCrt().setVersion(3L).setNot_before(notBefore).setIssueCrt(issueCrt).setIssuePkey(issuePk).setMd(MD_TYPE.MBEDTLS_MD_SM3).setCertIdContext(certIdContext).setCraCaContext(craCaContext).setCsr(csr).setCrl_series(Integer.valueOf(crlseries)).setPeriod_type(durationType).setSubjectKey(subjectPk).setPeriod(period).setDrbgContext(ctrDrbgContext).setRegionContext(regionContext).generateCert();
        } catch (V2XException e) {
            log.error("[{}]", e.getMessage(), e);
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
        }
    }

    /**
     * Combines the issueCert2 inputs, meaning CertIdContext and an explicit notBefore, with the
     * permissions inputs: a prebuilt CraCaContext and the three permission lists.
     */
    public static byte[] issueCert2WithPermissions(CcsaCrt issueCrt, CcsaPK issuePk, CcsaPK subjectPk, CcsaCsr csr,
                                        CertIdContext certIdContext, Map attribute, CraCaContext craCaContext,
                                        boolean selfSign, String notBefore, List<AppPermissionsContext> appPermissionsContextList,
                                        List<CertPermissionsContext> issueList,
                                        List<CertPermissionsContext> requestList) {
        CtrDrbgContext ctrDrbgContext = null;
        String region = Objects.toString(attribute.get("region"), "");
        String unit = (String) attribute.get("unit");
        String validtityPeriod = String.valueOf(attribute.get("validtityPeriod"));
        String crlseries = String.valueOf(attribute.get("crlseries"));
        DurationType durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
        long validity = Long.valueOf(validtityPeriod);
        long period = validity;
        // Same conversion. For example, "d" with 7 gives 168 hours, the same hour count as "w"
        // with 1.
        switch (unit) {
            case "y":
                period = validity;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_YEARS;
                break;
            case "m":
                period = validity * 24 * 30;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "w":
                period = validity * 24 * 7;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "d":
                period = validity * 24;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            default:
                break;
        }
        try {
            //随机数引擎
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            //地理域
            RegionContext regionContext = getRegion(region);
            // Both setCertIdContext and the three permission setters are applied before
            // generateCert. Dropping either changes the issued certificate's content.
            return new CcsaWriteCrt().setVersion(3L).setNot_before(notBefore).setIssueCrt(issueCrt).setIssuePkey(issuePk).setMd(MD_TYPE.MBEDTLS_MD_SM3).setCertIdContext(certIdContext).setCraCaContext(craCaContext).setCsr(csr).setCrl_series(Integer.valueOf(crlseries)).setPeriod_type(durationType).setSubjectKey(subjectPk).setPeriod(period).setDrbgContext(ctrDrbgContext).setRegionContext(regionContext).setAppPermissionsContexts(appPermissionsContextList).setIssueCertPermissionsContexts(issueList).setRequestPermissionsContexts(requestList).generateCert();
        } catch (V2XException e) {
            log.error("[{}]", e.getMessage(), e);
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
        }
    }

    /**
     * Like issueCert, but the caller supplies notBefore and no CertIdContext is set. The CRL
     * context is built from crlcacrt.
     */
    public static byte[] issueCertWithNotBefore(CcsaCrt issueCrt, CcsaPK issuePk, CcsaPK subjectPk, CcsaCsr csr, Map attribute, CcsaCrt crlcacrt, boolean selfSign, String notBefore) {
        CtrDrbgContext ctrDrbgContext = null;
        String region = Objects.toString(attribute.get("region"), "");
        String unit = (String) attribute.get("unit");
        String validtityPeriod = String.valueOf(attribute.get("validtityPeriod"));
        String crlseries = String.valueOf(attribute.get("crlseries"));
        DurationType durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
        long validity = Long.valueOf(validtityPeriod);
        long period = validity;
        // Same conversion. For example, "m" with 1 gives 720 hours, which the builder receives
        // with the hours duration type.
        switch (unit) {
            case "y":
                period = validity;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_YEARS;
                break;
            case "m":
                period = validity * 24 * 30;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "w":
                period = validity * 24 * 7;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "d":
                period = validity * 24;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            default:
                break;
        }
        try {
            //随机数引擎
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            //证书撤销信息
            CraCaContext craCaContext = new CraCaContext();
            craCaContext.setCcsaCrt(crlcacrt);
            //地理域
            RegionContext regionContext = getRegion(region);
            // Uses the caller's notBefore, so a certificate can be issued with a validity start
            // other than now.
            return new CcsaWriteCrt().setVersion(3L).setNot_before(notBefore).setIssueCrt(issueCrt).setIssuePkey(issuePk).setMd(MD_TYPE.MBEDTLS_MD_SM3).setCraCaContext(craCaContext).setCsr(csr).setCrl_series(Integer.valueOf(crlseries)).setPeriod_type(durationType).setSubjectKey(subjectPk).setPeriod(period).setDrbgContext(ctrDrbgContext).setRegionContext(regionContext).generateCert();
        } catch (V2XException e) {
            log.error("[{}]", e.getMessage(), e);
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
        }
    }

    /**
     * Combines the caller-supplied notBefore with a prebuilt CraCaContext and the three permission
     * lists, and sets no CertIdContext.
     */
    public static byte[] issueCertWithNotBeforeWithPermissions(CcsaCrt issueCrt, CcsaPK issuePk, CcsaPK subjectPk, CcsaCsr csr, Map attribute, CraCaContext craCaContext, boolean selfSign, String notBefore, List<AppPermissionsContext> appPermissionsContextList,
                                                               List<CertPermissionsContext> issueList,
                                                               List<CertPermissionsContext> requestList) {
        CtrDrbgContext ctrDrbgContext = null;
        String region = Objects.toString(attribute.get("region"), "");
        String unit = (String) attribute.get("unit");
        String validtityPeriod = String.valueOf(attribute.get("validtityPeriod"));
        String crlseries = String.valueOf(attribute.get("crlseries"));
        DurationType durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
        long validity = Long.valueOf(validtityPeriod);
        long period = validity;
        // Same conversion. For example, "y" with 3 keeps period 3 with the years duration type,
        // and no hour arithmetic is done.
        switch (unit) {
            case "y":
                period = validity;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_YEARS;
                break;
            case "m":
                period = validity * 24 * 30;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "w":
                period = validity * 24 * 7;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "d":
                period = validity * 24;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            default:
                break;
        }
        try {
            //随机数引擎
            ctrDrbgContext = new CtrDrbgContext("crt example app");            
            //地理域
            RegionContext regionContext = getRegion(region);
            // Every other field matches issueCertWithNotBefore. Only the source of the CRL context
            // and the added permission contexts differ.
            return new CcsaWriteCrt().setVersion(3L).setNot_before(notBefore).setIssueCrt(issueCrt).setIssuePkey(issuePk).setMd(MD_TYPE.MBEDTLS_MD_SM3).setCraCaContext(craCaContext).setCsr(csr).setCrl_series(Integer.valueOf(crlseries)).setPeriod_type(durationType).setSubjectKey(subjectPk).setPeriod(period).setDrbgContext(ctrDrbgContext).setRegionContext(regionContext).setAppPermissionsContexts(appPermissionsContextList).setIssueCertPermissionsContexts(issueList).setRequestPermissionsContexts(requestList).generateCert();
        } catch (V2XException e) {
            log.error("[{}]", e.getMessage(), e);
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
        }
    }

    /**
     * 解密+验证签名 (不验证证书链)
     */
    public static V2XResult decAndVerify(byte[] cipherData, CcsaCrt recCrt, CcsaPK recPk, CcsaCrt sendCrt) {
        // Decrypts with the receiver's certificate and key, checks the signature against the
        // caller-supplied sender certificate, then unwraps the unsecured-data layer. Results: null
        // for missing arguments, 611 when decryption fails, 612 when the signature check fails,
        // 613 when unwrapping fails, and success with the innermost bytes otherwise. None of the
        // arguments are freed here.
        if (cipherData == null || recCrt == null || recPk == null || sendCrt == null) {
            log.error("decAndVerify params error");
            return null;
        }
        // Decryption always comes first because the signature is inside the encrypted layer. This
        // mirrors sigAndEnc, which signs before encrypting.
        byte[] signed_ra_ec_req_oer = V2xUtils.decUnSecureFromSpduData(cipherData, recCrt, recPk);
        //解密,如果解密失败,直接返回错误
        if (signed_ra_ec_req_oer == null) {
            log.error("dec failed ,recCrt is {}", Base64.encodeBase64String(recCrt.getCrtRaw()));
            return V2XResult.fail(611);
        }
        //验证签名
        CcsaSpduSignPlainData signedPlaindata = V2xUtils.getSignedPlaindata(signed_ra_ec_req_oer, sendCrt);
        if (signedPlaindata == null) {
            log.error("verify failed,sendCrt is {}", Base64.encodeBase64String(sendCrt.getCrtRaw()));
            return V2XResult.fail(612);
        }
        // The signed content is itself an unsecured-data SPDU produced by spduUnSecureData, so one
        // more unwrap is needed to reach the application bytes.
        byte[] oer = V2xUtils.getPlainDataFromUnsecureData(signedPlaindata.getPlain());
        if (oer == null) {
            log.error("unsecret data error");
            return V2XResult.fail(613);
        }
        return V2XResult.success(oer);
    }

    /**
     * Parses a signed SPDU and returns the signer certificate embedded in it. Null input returns
     * null, while a parse failure throws RuntimeException. Only the parsed SPDU is freed. The
     * other methods here free certificates obtained through getSignerCrt themselves, so a caller
     * that receives one should do the same.
     */
    public static CcsaCrt getCcsaCrtFromSpdu(byte[] plainbytes) {
        if (plainbytes == null) {
            log.error("输入参数有误");
            return null;
        }
        CcsaSpdu spdu = null;
        try {
            spdu = CcsaSpdu.parseSPDUBytes(plainbytes);
            return spdu.getSignerCrt();
        } catch (V2XException e) {
            log.error("从签名结构取证书错误了,原文是 {}", Base64.encodeBase64String(plainbytes));
            throw new RuntimeException("SPDU parse failed");
        } finally {
            if (spdu != null) {
                spdu.free();
            }
        }
    }

    /**
     * 解密+验证签名 (不验证证书链)
     */
    public static V2XResult decAndVerify(byte[] cipherData, CcsaCrt recCrt, CcsaPK recPk) {
        // Decrypts, then verifies the signature with the signer certificate embedded in the
        // decrypted SPDU, then unwraps the unsecured layer. Codes: 400 for bad input, decryption
        // failure or a missing signer certificate; 612 when the signature check fails; 613 when
        // unwrapping fails; 900 for a V2XException. The signer certificate is extracted here and
        // freed in the finally block.
        if (cipherData == null || recCrt == null || recPk == null) {
            log.error("输入参数有误");
            return V2XResult.fail(400);
        }
        byte[] signed_ra_ec_req_oer = V2xUtils.decUnSecureFromSpduData(cipherData, recCrt, recPk);
        //解密,如果解密失败,直接返回错误
        if (signed_ra_ec_req_oer == null) {
            log.error("spdu dec failed");
            return V2XResult.fail(400);
        }
        //验证签名
        CcsaSpdu spdu = null;
        CcsaCrt sendCrt = null;
        try {
            // Parsed once so that the same object provides both the signer certificate and the
            // verified content.
            spdu = CcsaSpdu.parseSPDUBytes(signed_ra_ec_req_oer);
            sendCrt = spdu.getSignerCrt();
            if (sendCrt == null) {
                log.error("spdu get signcert failed");
                return V2XResult.fail(400);
            }
            // The embedded certificate is attached as the key to check against.
            // decAndVerifyAndChain adds a chain and CRL check before this step.
            spdu.setRecipientCrt(sendCrt);
            CcsaSpduSignPlainData signedPlaindata = spdu.getSignedPlainData();
            if (signedPlaindata == null) {
                log.error("spdu verify failed");
                return V2XResult.fail(612);
            }
            byte[] oer = V2xUtils.getPlainDataFromUnsecureData(signedPlaindata.getPlain());
            if (oer == null) {
                log.error("从unsecret data getOr ");
                return V2XResult.fail(613);
            }
            return V2XResult.success(oer);
        } catch (V2XException e) {
            // A V2XException from parsing or verification is logged with its stack trace and
            // reported as 900, which distinguishes it from the plain 400 failures.
            log.error("[{}]", e.getMessage(), e);
            return V2XResult.fail(900);
        } finally {
            if (spdu != null) {
                spdu.free();
            }
            if (sendCrt != null) {
                sendCrt.free();
            }
        }
    }

    /**
     * 解密+验证签名+验证证书链
     */
    public static V2XResult decAndVerifyAndChain(byte[] cipherData, CcsaCrt recCrt, CcsaPK recPk, CcsaCrt caCrt, NativeCrl nativeCrl) {
        // Same as the three-argument decAndVerify, plus a check that the embedded signer
        // certificate chains to caCrt and passes nativeCrl before its signature is used. Codes:
        // 453 for a missing signer certificate or a failed chain or CRL check, and 400 for every
        // other failure, including a V2XException. caCrt must be non-null, while nativeCrl may be
        // null.
        if (cipherData == null || recCrt == null || recPk == null) {
            log.error("输入参数有误");
            return V2XResult.fail(400);
        }
        byte[] signed_ra_ec_req_oer = V2xUtils.decUnSecureFromSpduData(cipherData, recCrt, recPk);
        //解密,如果解密失败,直接返回错误
        if (signed_ra_ec_req_oer == null) {
            log.error("spdu 解密出错");
            return V2XResult.fail(400);
        }
        //验证签名
        CcsaSpdu spdu = null;
        CcsaCrt sendCrt = null;
        try {
            spdu = CcsaSpdu.parseSPDUBytes(signed_ra_ec_req_oer);
            sendCrt = spdu.getSignerCrt();
            if (sendCrt == null) {
                log.error("spdu 结构取出签名证书失败");
                return V2XResult.fail(453);
            }
            //验证证书链
            boolean isVerify = verifyChainAndCrl(sendCrt, caCrt, nativeCrl);
            if (!isVerify) {
                log.error("Failed to verify certificate chain and CRL, certificate chain is {}", Base64.encodeBase64String(sendCrt.getCrtRaw()));
                return V2XResult.fail(453);
            }
            
            // The chain-checked certificate is the one attached for signature verification, so
            // both checks concern the same certificate.
            spdu.setRecipientCrt(sendCrt);
            CcsaSpduSignPlainData signedPlaindata = spdu.getSignedPlainData();
            if (signedPlaindata == null) {
                log.error("spdu 验签出错");
                return V2XResult.fail(400);
            }
            byte[] oer = V2xUtils.getPlainDataFromUnsecureData(signedPlaindata.getPlain());
            if (oer == null) {
                log.error("从unsecret data 获取原文出错了");
                return V2XResult.fail(400);
            }
            return V2XResult.success(oer);
        } catch (V2XException e) {
            log.error("[{}]", e.getMessage(), e);
            return V2XResult.fail(400);
        } finally {
            if (spdu != null) {
                spdu.free();
            }
            if (sendCrt != null) {
                sendCrt.free();
            }
        }
    }

    /**
     * 签名+加密
     */
    public static V2XResult sigAndEnc(byte[] plainBytes, CcsaCrt sendCrt, CcsaPK sendPk, CcsaCrt recCrt, long psid, int sign_type) {
        // Builds an encrypted message in three layers: wrap the payload as unsecured data, sign it
        // with the sender certificate and key under the given PSID and signer type, then encrypt
        // it for recCrt. decAndVerify removes these layers in reverse. Missing arguments return
        // null, and null step results map to 702, 703 and 704. Library failures in the first two
        // steps surface as RuntimeException rather than as codes.
        if (plainBytes == null || sendCrt == null || sendPk == null || recCrt == null) {
            log.error("输入参数有误");
            return null;
        }
        // Wrapping comes first because the receiving side unwraps the unsecured layer last, after
        // verifying the signature.
        byte[] unsecure = V2xUtils.spduUnSecureData(plainBytes);
        if (unsecure == null) {
            log.error("原文 转成 unsecure data 出错");
            return V2XResult.fail(702);
        }
        byte[] sig = V2xUtils.spduSignData(unsecure, psid, sendCrt, sendPk, sign_type);
        if (sig == null) {
            log.error("spdu 签名出错");
            return V2XResult.fail(703);
        }
        // Encryption wraps the signature, so the receiver must decrypt before it can check who
        // signed.
        byte[] enc = V2xUtils.spduDataEncByCert(sig, recCrt);
        if (enc == null) {
            log.error("spdu 加密出错");
            return V2XResult.fail(704);
        }
        return V2XResult.success(enc);
    }

    /**
     * 验证签名
     */
    public static V2XResult verify(byte[] plainBytes, CcsaCrt signCrt) {
        // Checks a signed, unencrypted SPDU against a caller-supplied certificate, then unwraps
        // the unsecured layer. Missing arguments return null, 612 means the signature check
        // failed, 613 means unwrapping failed. signCrt stays owned by the caller.
        if (plainBytes == null || signCrt == null) {
            log.error("输入参数有误");
            return null;
        }
        CcsaSpduSignPlainData signedPlaindata = V2xUtils.getSignedPlaindata(plainBytes, signCrt);
        if (signedPlaindata == null) {
            log.error("验证签名失败");
            return V2XResult.fail(612);
        }
        // Strips the unsecured-data wrapper that the sender added before signing.
        byte[] oer = V2xUtils.getPlainDataFromUnsecureData(signedPlaindata.getPlain());
        if (oer == null) {
            log.error("从unsecret data 获取原文出错了");
            return V2XResult.fail(613);
        }
        return V2XResult.success(oer);
    }

    /**
     * 验证签名
     */
    public static V2XResult verify(byte[] plainBytes) {
        // Checks a signed, unencrypted SPDU against its own embedded signer certificate. Null
        // input returns null, 612 and 613 are returned as in the overload above, and a
        // V2XException becomes 900.
        if (plainBytes == null) {
            log.error("输入参数有误");
            return null;
        }
        CcsaSpdu spdu = null;
        CcsaCrt sendCrt = null;
        try {
            spdu = CcsaSpdu.parseSPDUBytes(plainBytes);
            sendCrt = spdu.getSignerCrt();
            // A missing signer certificate throws a RuntimeException instead of returning a
            // result. The catch below handles only V2XException, so this propagates to the caller,
            // and the finally block still frees spdu.
            if (sendCrt == null) {
                log.error("SPDU 取出签名证书失败");
                throw new RuntimeException("Failed to take out signing certificate");
            }
            // The embedded certificate is used as the verification key, so this confirms that the
            // data is consistent with its own signer but does not check that signer against a CA.
            spdu.setRecipientCrt(sendCrt);
            CcsaSpduSignPlainData signedPlaindata = spdu.getSignedPlainData();
            if (signedPlaindata == null) {
                log.error("验证签名失败");
                return V2XResult.fail(612);
            }
            byte[] oer = V2xUtils.getPlainDataFromUnsecureData(signedPlaindata.getPlain());
            if (oer == null) {
                log.error("从unsecret data 获取原文出错了");
                return V2XResult.fail(613);
            }
            return V2XResult.success(oer);
        } catch (V2XException e) {
            log.error("[{}]", e.getMessage(), e);
            return V2XResult.fail(900);
        } finally {
            if (spdu != null) {
                spdu.free();
            }
            if (sendCrt != null) {
                sendCrt.free();
            }
        }
    }

    /**
     * 校验csr 原文是否正确
     *
     * @return true ；正确 false：不正确
     */
    public static boolean checkCsr(byte[] csr) {
        // A CSR counts as valid exactly when CcsaCsr.parseCrtBytes accepts it. The parsed object
        // is freed at once, because only the yes-or-no answer is needed.
        CcsaCsr ccsaCsr = null;
        try {
            ccsaCsr = CcsaCsr.parseCrtBytes(csr);
            return true;
        } catch (V2XException e) {
            log.error("csr 原文不正确，不是个csr");
            return false;
        } finally {
            if (ccsaCsr != null) {
                ccsaCsr.free();
            }
        }
    }

    /**
     * 校验证书
     */
    public static boolean checkCrt(byte[] crt) {
        // Same parse-only test for certificate bytes, without logging on failure. Callers needing
        // the parsed certificate must parse it again.
        CcsaCrt ccsaCrt = null;
        try {
            ccsaCrt = CcsaCrt.parseCrtBytes(crt);
            return true;
        } catch (V2XException e) {
            return false;
        } finally {
            if (ccsaCrt != null) {
                ccsaCrt.free();
            }
        }
    }

    /**
     * 生成V2X CSR 请求
     */
    public static byte[] createV2xCsr(CcsaPK subjectKey, Map attribute, CertIdContext certIdContext, CcsaCrt crlcacrt) {
        // Builds a CSR for subjectKey with an SM3 digest, the current not-before time, a
        // CertIdContext, CRL information from crlcacrt, and the region, period and CRL series from
        // the attribute map, parsed as in issueCert. A V2XException becomes a RuntimeException
        // without logging.
        CtrDrbgContext ctrDrbgContext = null;
        String region = Objects.toString(attribute.get("region"), "");
        String unit = (String) attribute.get("unit");
        String validtityPeriod = String.valueOf(attribute.get("validtityPeriod"));
        String crlseries = String.valueOf(attribute.get("crlseries"));
        DurationType durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
        long validity = Long.valueOf(validtityPeriod);
        long period = validity;
        // Same conversion as issueCert. For example, "d" with 10 gives 240 hours.
        switch (unit) {
            case "y":
                period = validity;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_YEARS;
                break;
            case "m":
                period = validity * 24 * 30;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "w":
                period = validity * 24 * 7;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "d":
                period = validity * 24;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            default:
                break;
        }
        try {
            //随机数引擎
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            //证书撤销信息
            CraCaContext craCaContext = new CraCaContext();
            craCaContext.setCcsaCrt(crlcacrt);
            //地理域
            RegionContext regionContext = new RegionContext();
            // Inline copy of the getRegion rule: an empty or missing region gives type 0,
            // otherwise the integer value with type 4. For example, "12" gives country value 12
            // with type 4.
            if (TextUtils.isEmpty(region)) {
                regionContext.setRegion_type(0);
            } else {
                regionContext.setRegion_country_only(Integer.valueOf(region));//地理域
                regionContext.setRegion_type(4);
            }
            String notBefore = DateUtil.getNotBefore();
            // No issuer is set on the CSR writer. generateCsr needs only the subject key and the
            // request fields.
            return new CcsaWriteCsr().setNot_before(notBefore).setMd(MD_TYPE.MBEDTLS_MD_SM3).setCraCaContext(craCaContext).setCertIdContext(certIdContext).setCrl_series(Integer.valueOf(crlseries)).setPeriod_type(durationType).setPeriod(period).setDrbgContext(ctrDrbgContext).setSubjectKey(subjectKey).setRegionContext(regionContext).generateCsr();
        } catch (V2XException e) {
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
        }
    }

    /**
     * 生成V2X CSR 请求
     */
    public static byte[] createV2xCsrWithPermissions(CcsaPK subjectKey, CcsaPK encSubjectKey, Map attribute, CertIdContext certIdContext,
                                                     CraCaContext craCaContext, List<AppPermissionsContext> appPermissionsContextList,
                                                     List<CertPermissionsContext> issueList,
                                                     List<CertPermissionsContext> requestList) {
        // CSR variant that also sets a separate encryption public key, a prebuilt CraCaContext and
        // the three permission lists. Parsing of the attribute map and the failure behaviour are
        // the same as in createV2xCsr.
        CtrDrbgContext ctrDrbgContext = null;

        String region = Objects.toString(attribute.get("region"), "");
        String unit = (String) attribute.get("unit");
        String validtityPeriod = String.valueOf(attribute.get("validtityPeriod"));
        String crlseries = String.valueOf(attribute.get("crlseries"));
        DurationType durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS; 
        long validity = Long.valueOf(validtityPeriod);
        long period = validity;
        // Same conversion. For example, "w" with 3 gives 504 hours.
        switch (unit) {
            case "y":
                period = validity;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_YEARS;
                break;
            case "m":
                period = validity * 24 * 30;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "w":
                period = validity * 24 * 7;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "d":
                period = validity * 24;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            default:
                break;
        }
        try {
            //随机数引擎
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            //地理域
            RegionContext regionContext = new RegionContext();
            // Same region rule as getRegion. A blank region such as " " is not empty and makes
            // Integer.valueOf throw NumberFormatException, which escapes the V2XException catch.
            if (TextUtils.isEmpty(region)) {
                regionContext.setRegion_type(0);
            } else {
                regionContext.setRegion_country_only(Integer.valueOf(region));//地理域
                regionContext.setRegion_type(4);
            }
            String notBefore = DateUtil.getNotBefore();
            // The encryption key is set apart from the subject key, so the request carries two
            // public keys.
            return new CcsaWriteCsr().setNot_before(notBefore).setMd(MD_TYPE.MBEDTLS_MD_SM3).setEncryption_key(encSubjectKey)
                    .setCraCaContext(craCaContext).setCertIdContext(certIdContext).setCrl_series(Integer.valueOf(crlseries))
                    .setPeriod_type(durationType).setPeriod(period).setDrbgContext(ctrDrbgContext)
                    .setSubjectKey(subjectKey).setRegionContext(regionContext)
                    .setAppPermissionsContexts(appPermissionsContextList).setIssueCertPermissionsContexts(issueList)
                    .setRequestPermissionsContexts(requestList).generateCsr();
        } catch (V2XException e) {
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
        }
    }

    /**
     * 生成自签名证书
     *
     * @param keyPair       密钥对
     * @param attribute     证书属性
     * @param certIdContext 证书ID上下文
     * @param crlcacrt      crl ca证书
     * @return 自签名证书
     */
    public static byte[] createSelfSignCert(CcsaPK keyPair, Map attribute, CertIdContext certIdContext, CcsaCrt crlcacrt) {
        // Builds a self-signed certificate. No issuer certificate or issuer key is supplied,
        // setSelfSign(true) is used, and keyPair is set as the subject key. Other fields are
        // parsed and set as in issueCert. A V2XException is logged and rethrown as
        // RuntimeException.
        CtrDrbgContext ctrDrbgContext = null;
        String region = Objects.toString(attribute.get("region"), "");
        String unit = (String) attribute.get("unit");
        String validtityPeriod = String.valueOf(attribute.get("validtityPeriod"));
        String crlseries = String.valueOf(attribute.get("crlseries"));
        DurationType durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
        long validity = Long.valueOf(validtityPeriod);
        long period = validity;
        // Same conversion. For example, "m" with 6 gives 4320 hours.
        switch (unit) {
            case "y":
                period = validity;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_YEARS;
                break;
            case "m":
                period = validity * 24 * 30;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "w":
                period = validity * 24 * 7;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "d":
                period = validity * 24;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            default:
                break;
        }
        try {
            //随机数引擎
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            //证书撤销信息
            CraCaContext craCaContext = new CraCaContext();
            craCaContext.setCcsaCrt(crlcacrt);
            //地理域
            RegionContext regionContext = getRegion(region);
            String notBefore = DateUtil.getNotBefore();
            // The self-sign flag replaces setIssueCrt and setIssuePkey from issueCert, and keyPair
            // is the only key passed.
            return new CcsaWriteCrt().setVersion(3L).setNot_before(notBefore).setMd(MD_TYPE.MBEDTLS_MD_SM3).setSelfSign(true).setCraCaContext(craCaContext).setCertIdContext(certIdContext).setCrl_series(Integer.valueOf(crlseries)).setPeriod_type(durationType).setPeriod(period).setDrbgContext(ctrDrbgContext).setSubjectKey(keyPair).setRegionContext(regionContext).generateCert();
        } catch (V2XException e) {
            log.error("[{}]", e.getMessage(), e);
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
        }
    }

    /**
     * 生成自签名证书
     *
     * @param keyPair              密钥对
     * @param encKey               加密公钥
     * @param attribute            证书属性
     * @param certIdContext        证书ID上下文
     * @param craCaContext         证书CA撤销信息
     * @param appPermissionsContextList 应用权限
     * @param issueList            签发权限
     * @param requestList          申请权限
     * @return 自签名证书
     */
    public static byte[] createSelfSignCertWithPermission(CcsaPK keyPair, CcsaPK encKey, Map attribute, CertIdContext certIdContext, CraCaContext craCaContext, List<AppPermissionsContext> appPermissionsContextList, List<CertPermissionsContext> issueList, List<CertPermissionsContext> requestList) {
        // Self-signed variant that also sets a separate encryption key, a prebuilt CraCaContext
        // and the three permission lists. Failure handling matches createSelfSignCert.
        CtrDrbgContext ctrDrbgContext = null;
        String region = Objects.toString(attribute.get("region"), "");
        String unit = (String) attribute.get("unit");
        String validtityPeriod = String.valueOf(attribute.get("validtityPeriod"));
        String crlseries = String.valueOf(attribute.get("crlseries"));
        DurationType durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
        long validity = Long.valueOf(validtityPeriod);
        long period = validity;
        // Same conversion. For example, "d" with 1 gives 24 hours.
        switch (unit) {
            case "y":
                period = validity;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_YEARS;
                break;
            case "m":
                period = validity * 24 * 30;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "w":
                period = validity * 24 * 7;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            case "d":
                period = validity * 24;
                durationType = DurationType.MBEDTLS_V2X_DURATION_TYPE_HOURS;
                break;
            default:
                break;
        }
        try {
            //随机数引擎
            ctrDrbgContext = new CtrDrbgContext("crt example app");
            //地理域
            RegionContext regionContext = getRegion(region);
            String notBefore = DateUtil.getNotBefore();
            // As in the permission-carrying CSR builder, encKey travels in the certificate
            // alongside the signing key pair.
            return new CcsaWriteCrt().setVersion(3L).setNot_before(notBefore).setMd(MD_TYPE.MBEDTLS_MD_SM3).setSelfSign(true) //自签名
                    .setEncryption_key(encKey) .setCraCaContext(craCaContext).setCertIdContext(certIdContext).setCrl_series(Integer.valueOf(crlseries)).setPeriod_type(durationType).setPeriod(period).setDrbgContext(ctrDrbgContext).setSubjectKey(keyPair).setRegionContext(regionContext).setAppPermissionsContexts(appPermissionsContextList).setIssueCertPermissionsContexts(issueList).setRequestPermissionsContexts(requestList)
                    .generateCert();
        } catch (V2XException e) {
            log.error("[{}]", e.getMessage(), e);
            throw new RuntimeException("SPDU failed");
        } finally {
            if (ctrDrbgContext != null) {
                ctrDrbgContext.free();
            }
        }
    }

    /**
     * Returns a new, empty, mutable list on every call, so callers never share one instance.
     */
    private List<CertPermissionsContext> getCertPermissionsContext() {
        return new ArrayList<>();
    }

    /**
     * 验证证书链
     *
     * @param crt
     * @param caCrt
     */
    public static boolean verifyChainAndCrl(CcsaCrt crt, CcsaCrt caCrt, NativeCrl nativeCrl) {
        // Passes the native handles of the certificate and the CA certificate, plus a CRL pointer,
        // to the library's verify call. The result is true only when that call returns 0. A null
        // nativeCrl is passed as pointer 0. crt and caCrt must be non-null, because both are
        // dereferenced.
        long p_crl = 0;
        if (nativeCrl != null) {
            p_crl = nativeCrl.getPointer();
        }
        int ret = NativeCcsa4pandassl.getInstance().mbedtls_ccsa_crt_verify(crt.getCrt(), caCrt.getCrt(), p_crl);
        if (ret != 0) {
            return false;
        }
        return true;
    }

    /**
     * Maps the region string to a RegionContext: null or empty gives type 0, anything else is
     * parsed as an integer country value with type 4. For example, "12" gives country 12 and type
     * 4. Non-numeric text throws NumberFormatException, which callers do not catch.
     */
    private static RegionContext getRegion(String region) {
        RegionContext regionContext = new RegionContext();
        if (TextUtils.isEmpty(region)) {
            regionContext.setRegion_type(0);
        } else {
            regionContext.setRegion_country_only(Integer.valueOf(region));
            regionContext.setRegion_type(4);
        }
        return regionContext;
    }

    /**
     * 获取签名解密的明文（不验签）
     */
    public static V2XResult getSignedDataNoVerify(byte[] plainBytes) {
        // Reads a signed SPDU's content without any signature check, then unwraps the unsecured
        // layer. Null input returns null, 612 means the SPDU could not be read, 613 means
        // unwrapping failed.
        if (plainBytes == null) {
            log.error("输入参数有误");
            return null;
        }
        CcsaSpduSignPlainData signedPlaindata = V2xUtils.getSignedPlaindataNoVerify(plainBytes);
        if (signedPlaindata == null) {
            log.error("直接从spdu 结构 获取原文 出错");
            return V2XResult.fail(612);
        }
        byte[] oer = V2xUtils.getPlainDataFromUnsecureData(signedPlaindata.getPlain());
        if (oer == null) {
            log.error("从unsecret data 获取原文出错了");
            return V2XResult.fail(613);
        }
        return V2XResult.success(oer);
    }

    /**
     * 校验证密钥对
     *
     * @param pub 公钥
     * @param pvk 私钥
     * @return 0 密钥对正确,其他 错误
     */
    public static int checkKeyPair(CcsaPK pub, CcsaPK pvk) {
        // Passes the native handles from getPk straight to the library. Both arguments must be
        // non-null, and the integer result is returned unchanged.
        return NativeCcsa4pandassl.getInstance().mbedtls_pk_check_pair(pub.getPk(), pvk.getPk());
    }

    /**
     * 校验密钥对和证书签名公钥是否匹配
     */
    public static boolean checkKeyPair(CcsaCrt crt, CcsaPK ccsaPK) {
        // Delegates with isEnc set to false, so the key is compared against the certificate's
        // signing public key rather than its encryption key.
        return checkKeyPair(crt, ccsaPK, false);
    }

    /**
     * 检验密钥对和证书是否匹配, isEnc 为 true 时使用证书的加密公钥
     */
    public static boolean checkKeyPair(CcsaCrt crt, CcsaPK ccsaPK, boolean isEnc) {
        // Reads the raw public key from the certificate's TBS part, either the signing key or,
        // when isEnc is true, the encryption key. It parses that key, compares it with ccsaPK
        // through the native pair check, and reports true only when the check returns 0. A parse
        // failure throws RuntimeException. The temporary public-key object is freed on every path.
        CcsaPK pub = null;
        byte[] pubKey = null;
        if (!isEnc) {
             pubKey = crt.getTbs().getPublicKey();
        } else {
            pubKey = crt.getTbs().getEncPublicKey();
        }

        // Logs only the certificate's public key, at info level, not the private key being
        // checked.
        log.info("pubkey is {}", Base64.encodeBase64String(pubKey));
        boolean isOK = false;
        try {
            pub = CcsaPK.parsePublicPKBytes(pubKey);
            int ret = checkKeyPair(pub, ccsaPK);
            // Any non-zero native result, not just a particular error code, leaves isOK false.
            if (ret == 0) {
                isOK = true;
            }
        } catch (V2XException e) {
            log.error("验证密钥对发生异常");
            throw new RuntimeException("验证密钥对发生异常");
        } finally {
            if (pub != null) {
                pub.free();
            }
        }
        return isOK;
    }
}
