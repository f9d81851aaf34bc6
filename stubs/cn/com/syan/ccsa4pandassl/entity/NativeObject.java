/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.entity;

import cn.com.syan.ccsa4pandassl.jni.NativeCcsa4pandassl;

/** An object of the native side: it holds a handle in the native table until it is freed. */
abstract class NativeObject {
    final long handle = NativeCcsa4pandassl.getInstance().register(this);

    public void free() {
        NativeCcsa4pandassl.getInstance().release(handle);
    }
}
