/*
 * Unchecked exception that keeps an ErrorCode alongside its message, so whoever catches it can
 * answer with that code; both constructors set the final code field.
 */
package com.weldanex.common.result;

/**
 * 业务异常，携带 {@link ErrorCode} 供捕获方返回统一错误码。
 */
public class BizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public BizException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BizException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
