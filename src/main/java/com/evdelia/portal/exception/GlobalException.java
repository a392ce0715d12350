/*
 * Unchecked business error; e.g. params {id=select} turn the code's default text into that text
 * plus ": {id=select}", the form ParamGuardApiTest checks.
 */
package com.evdelia.portal.exception;

import com.evdelia.portal.config.interceptor.CodeEnum;

import java.util.Map;

/**
 * 业务异常：消息为错误码的默认文本加上被拒绝的参数
 */
public class GlobalException extends RuntimeException {

    public GlobalException(CodeEnum codeEnum, Map<String, ?> params, Throwable cause) {
        super(params == null || params.isEmpty() ? codeEnum.getDefaultMessage()
                : codeEnum.getDefaultMessage() + ": " + params, cause);
    }
}
