/*
 * Carries the outcome of a V2X operation as an int code and a byte array. The constructor is
 * private, so success() and fail() are the only way to make one. Callers compare getCode() with
 * 200 and must expect null from getData() after fail().
 */
package com.springboot.cloud.common.core.entity.vo;

/**
 * V2X 操作结果: 成功时 code 为 200 并带数据, 失败时只带错误码
 */
public class V2XResult {
    private final int code;
    private final byte[] data;

    private V2XResult(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public static V2XResult success(byte[] data) {
        return new V2XResult(200, data);
    }

    public static V2XResult fail(int code) {
        return new V2XResult(code, null);
    }

    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }
}
