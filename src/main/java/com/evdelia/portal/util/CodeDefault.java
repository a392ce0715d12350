/*
 * Fixed set of response status codes, each constant pairing a numeric code with a default Chinese
 * message and exposing both through the CodeEnum getters. The numeric values follow no single
 * range: OK is 0, login results sit at 4001 to 4007, data and file failures at 500 to 510, and
 * general results are large values. Callers should therefore compare constants rather than infer
 * meaning from a code's size.
 */
package com.evdelia.portal.util;

/**
 * 响应消息状态码
 */
public enum CodeDefault implements CodeEnum {
	// 普通返回
	OK(0l, "成功"),
	PARTIAL_SUCCESS(100010001l, "部分成功"),
	INTERNAL_SERVER_ERROR(100010002l, "未处理异常"),
	ILLEGAL_ARGUMENT(100010003l, "客户端输入参数错误"),
	PRIMARY_ID_ERROR(100010004l, "主键生成错误"),
	ILLEGAL_DATE_FORMAT(100010005l, "日期格式错误"),
	DATA_NOEXIT(100000005l, "数据不存在"),
    PARA_NOEXIT(1000000010l, "参数不存在"),
	DATA_EXIT(100000006l, "数据存在"),
	NULL_POINT_ERROR(100010006l, "空值异常"),
	CODE_CREATE_ERROR(100010007l, "验证生成异常"),

	// 登录信息
	LOGIN_FAIL_INPUT_ISNULL(4004l, "登录失败,登录输入项为空"),
	LOGIN_FAIL_CHECKCODE_INVALID(4005l, "登录失败,验证码无效"),
	LOGIN_FAIL_USERNAME_PASSWORD_ERROR(4001l, "登录失败,用户名或密码错误"),
	LOGIN_FAIL_USER_IS_DISABLED(4003l, "登录失败,用户无效"),
	LOGIN_FAIL_USER_IS_LOCK(4002l, "登录失败,用户已锁定"),
	SESSION_TIME_OUT(4006l, "会话超时"),
	NO_TOKEN(4007l, "未登录"),
	//系统异常
	SYSTEM_ERROR(100000000l,"系统异常"),
	//权限认证
	AUTH_FAIL(403,"认证失败,请求无效"),
	
	INSERT_FAIL(500,"添加数据失败"),
	INSERT_FILE_FAIL(501,"添加文件失败"),
	FILE_TYPE_NO_FOUND_FAIL(509,"文件类型找不到"),
	FILE_NO_FOUND_FAIL(510,"文件类型找不到"),
	UPDATE_FAIL(502,"更新失败"),
	USER_TYPE_NO_FOUND_FAIL(506,"该用户不是管理员类型"),
	NO_USERPOOL_ID_FAIL(503,"没有用户池ID"),
	LIST_IS_NULL_FAIL(504,"集合为null异常"),
	PASSWORD_NOT_IDENTICAL_FAIL(505,"两次收入密码不相同");

	/**
	 * 消息代码
	 */
	private final long code;
	/**
	 * 消息错误代码说明
	 */
	private final String defaultMessage;

	/**
	 * Each constant's code and message are set once here and held in final fields, so they stay
	 * fixed for the whole run.
	 */
	CodeDefault(final long code, final String defaultMessage) {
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
