/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.exception;

public class V2XException extends Exception {
    public V2XException(String message) {
        super(message);
    }

    public V2XException(String message, Throwable cause) {
        super(message, cause);
    }
}
