/*
 * Turns exceptions thrown while handling requests into RestResponse bodies instead of error pages.
 * Spring picks the handler whose declared type is closest to the thrown exception. Request binding
 * errors and null pointers therefore get their own handlers, and other runtime exceptions are
 * sorted by message. Anything else falls to the Exception catch-all.
 */
package com.evdelia.portal.exception;

import com.evdelia.portal.controller.view.RestResponse;
import com.evdelia.portal.util.CodeDefault;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理
 *
 */
@RestControllerAdvice
@ControllerAdvice
public class GlobalExceptionHandler {
	private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

	/**
	 * 请求参数错误
	 */
	@ExceptionHandler(ServletRequestBindingException.class)
	@ResponseBody
	public RestResponse<?> exception(HttpServletRequest request, ServletRequestBindingException e) {
		// The response always carries the fixed illegal-argument code, dropping the exception's
		// own message, while the stack trace still goes to the log.
		RestResponse<?> exception = RestResponse.exception(CodeDefault.ILLEGAL_ARGUMENT);
		log.error("请求参数错误: {}", exception, e);
		return exception;
	}

	@ExceptionHandler(value = NullPointerException.class)
	@ResponseBody
	public RestResponse<?> exception(HttpServletRequest request, NullPointerException npe){
		String errMessage = npe.getMessage();
		if(StringUtils.isNotBlank(errMessage) && errMessage.contains(":")){
			// Keeps only the text between the first and second colon, with spaces removed; for
			// example "x: a b" becomes "ab".
			errMessage = errMessage.split(":")[1].replaceAll(" ",   "");
		}
		log.error("NullPointerException :", npe);
		return RestResponse.exception(errMessage);
	}


	@ExceptionHandler(value = RuntimeException.class)
	@ResponseBody
	public RestResponse<?> exception(HttpServletRequest request, RuntimeException e) {
		String errMessage = e.getMessage();
		// Only the message is logged here, not the stack trace.
		log.error("RuntimeException : {}", errMessage);
		// Messages are matched exactly. Both session-expiry texts give the timeout response, the
		// not-logged-in text gives the no-token response, and any other message gives the generic
		// exception response.
		if ("会话超时，请重新登录".equals(errMessage)){
			return RestResponse.timeOut(errMessage);
		}
		if ("验证失败，请重新登录后使用".equals(errMessage)){
			return RestResponse.timeOut(errMessage);
		}
		if ("未登录".equals(errMessage)){
			return RestResponse.noToken(errMessage);
		}
		return RestResponse.exception(errMessage);
	}

	/**
	 * 捕获未知异常
	 */
	@ExceptionHandler(value = Exception.class)
	@ResponseBody
	public RestResponse<?> exception(HttpServletRequest request, Exception e) {
		String errMessage = e.getMessage();
		log.error("==============>Exception :", e);
		return RestResponse.exception(errMessage);
	}
}
