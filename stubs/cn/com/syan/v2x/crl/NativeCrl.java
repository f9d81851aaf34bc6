/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.v2x.crl;

import cn.com.syan.ccsa4pandassl.entity.CcsaCrt;
import cn.com.syan.ccsa4pandassl.jni.NativeCcsa4pandassl;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/** A CRL: the hashed ids of the revoked certificates. */
public class NativeCrl {
    private final long pointer = NativeCcsa4pandassl.getInstance().register(this);
    private final Set<ByteBuffer> revoked = new HashSet<>();

    public NativeCrl(CcsaCrt... revokedCrts) {
        for (CcsaCrt crt : revokedCrts) {
            revoked.add(ByteBuffer.wrap(crt.hashedId()));
        }
    }

    public long getPointer() {
        return pointer;
    }

    public boolean revokes(CcsaCrt crt) {
        return revoked.contains(ByteBuffer.wrap(crt.hashedId()));
    }
}
