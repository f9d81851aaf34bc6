/*
 * Formats the current time, from the system clock in the default zone, as a 14-digit string
 * through one shared, thread-safe formatter.
 */
package com.springboot.cloud.common.core.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtil {
    private static final DateTimeFormatter NOT_BEFORE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * 证书生效时间: 当前时间, 格式 yyyyMMddHHmmss
     */
    public static String getNotBefore() {
        return LocalDateTime.now().format(NOT_BEFORE);
    }
}
