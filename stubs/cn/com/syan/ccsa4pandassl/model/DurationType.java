/* Stand-in for the vendor's native V2X security library, which can't be had here; not its real encodings. */
package cn.com.syan.ccsa4pandassl.model;

public enum DurationType {
    MBEDTLS_V2X_DURATION_TYPE_HOURS,
    MBEDTLS_V2X_DURATION_TYPE_YEARS
}
