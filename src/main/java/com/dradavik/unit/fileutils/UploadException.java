/*
 * Checked exception that carries an error code beside its message; the code is set once in the
 * constructor.
 */
package com.dradavik.unit.fileutils;

/**
 * 上传异常，带错误码
 */
public class UploadException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String code;

    public UploadException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
