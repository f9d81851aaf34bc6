/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.jni;

import cn.com.syan.ccsa4pandassl.entity.CcsaCrt;
import cn.com.syan.ccsa4pandassl.entity.CcsaPK;
import cn.com.syan.v2x.crl.NativeCrl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The native side: the table of handles that the library hands out, and its calls on them. */
public class NativeCcsa4pandassl {
    public static final int ERR_BAD_HANDLE = -1;
    public static final int ERR_KEY_MISMATCH = -2;
    public static final int ERR_ISSUER = -3;
    public static final int ERR_SIGNATURE = -4;
    public static final int ERR_VALIDITY = -5;
    public static final int ERR_REVOKED = -6;
    private static final NativeCcsa4pandassl INSTANCE = new NativeCcsa4pandassl();
    /** syslog-like: 7 (debug) traces the native calls to stderr */
    private static final int TRACE_LEVEL = 7;

    private final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private final AtomicLong next = new AtomicLong(1);
    private volatile int debug;

    public static NativeCcsa4pandassl getInstance() {
        return INSTANCE;
    }

    public void setDebug(int level) {
        debug = level;
    }

    public int getDebug() {
        return debug;
    }

    public long register(Object object) {
        long handle = next.getAndIncrement();
        handles.put(handle, object);
        return handle;
    }

    public void release(long handle) {
        handles.remove(handle);
    }

    private <T> T lookup(long handle, Class<T> type) {
        Object object = handles.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    /** 0 when prv is a key pair whose public point is pub's, else a negative code */
    public int mbedtls_pk_check_pair(long pub, long prv) {
        CcsaPK publicKey = lookup(pub, CcsaPK.class);
        CcsaPK keyPair = lookup(prv, CcsaPK.class);
        int ret = publicKey == null || keyPair == null ? ERR_BAD_HANDLE
                : keyPair.isPairOf(publicKey) ? 0 : ERR_KEY_MISMATCH;
        return trace("mbedtls_pk_check_pair", ret);
    }

    /** 0 when crt is issued by ca, valid now and not on crl (0 for none), else a negative code (see CcsaCrt.verify) */
    public int mbedtls_ccsa_crt_verify(long crt, long ca, long crl) {
        CcsaCrt cert = lookup(crt, CcsaCrt.class);
        CcsaCrt caCert = lookup(ca, CcsaCrt.class);
        NativeCrl nativeCrl = lookup(crl, NativeCrl.class);
        int ret = cert == null || caCert == null || (crl != 0 && nativeCrl == null) ? ERR_BAD_HANDLE
                : cert.verify(caCert, nativeCrl);
        return trace("mbedtls_ccsa_crt_verify", ret);
    }

    private int trace(String call, int ret) {
        if (debug >= TRACE_LEVEL) {
            System.err.println("ccsa4pandassl: " + call + " returned " + ret);
        }
        return ret;
    }
}
