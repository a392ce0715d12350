/*
 * Uniform JSON envelope of code, message and data, built only through the static factories. Each
 * factory takes its code from a CodeEnum. ok carries data with CodeDefault.OK's default message.
 * exception(CodeEnum) uses that code's own default message. exception(String), timeOut and noToken
 * pair a fixed code with the caller's text. None of the failure factories carry data.
 */
package com.evdelia.portal.controller.view;

import com.evdelia.portal.util.CodeDefault;
import com.evdelia.portal.util.CodeEnum;

import lombok.Data;

/**
 * 统一响应对象
 */
@Data
public class RestResponse<T> {

    private long code;

    private String message;

    private T data;

    /**
     * Single builder behind every factory, so code is always taken from a CodeEnum and never set
     * freely.
     */
    private static <T> RestResponse<T> of(CodeEnum codeEnum, String message, T data) {
        RestResponse<T> response = new RestResponse<>();
        response.setCode(codeEnum.getCode());
        response.setMessage(message);
        response.setData(data);
        return response;
    }

    public static <T> RestResponse<T> ok() {
        // Delegates to ok(null): success code and message with data left null.
        return ok(null);
    }

    public static <T> RestResponse<T> ok(T data) {
        return of(CodeDefault.OK, CodeDefault.OK.getDefaultMessage(), data);
    }

    public static <T> RestResponse<T> exception(CodeEnum codeEnum) {
        return of(codeEnum, codeEnum.getDefaultMessage(), null);
    }

    public static <T> RestResponse<T> exception(String message) {
        return of(CodeDefault.INTERNAL_SERVER_ERROR, message, null);
    }

    public static <T> RestResponse<T> timeOut(String message) {
        return of(CodeDefault.SESSION_TIME_OUT, message, null);
    }

    public static <T> RestResponse<T> noToken(String message) {
        return of(CodeDefault.NO_TOKEN, message, null);
    }
}
