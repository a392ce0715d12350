/*
 * Error codes for request-parameter checks; GlobalException joins the constant's default message
 * with the rejected parameters, giving the text ParamGuardApiTest expects.
 */
package com.evdelia.portal.config.interceptor;

/**
 * 参数安全校验错误码
 */
public enum CodeSecurity implements CodeEnum {

    LLEGAL_KEYWORDS(100020001L, "参数包含非法关键字或字符");

    private final long code;

    private final String defaultMessage;

    CodeSecurity(final long code, final String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }

    @Override
    public long getCode() {
        return code;
    }

    @Override
    public String getDefaultMessage() {
        return defaultMessage;
    }
}
