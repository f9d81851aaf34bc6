/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl;

public class CertIdContext {
}
