/*
 * Named string constants for token handling. Each pairs a short key with a value such as a header
 * name, a token prefix, a claim name or a setting, and both are read through the getters.
 */
package com.evdelia.portal.util;

/**
 * JWT事件常量
 */
public enum TokenEnum {

	AUTH_HEADER_KEY("authorization","Authorization"),
    /**
     * The value keeps a trailing space so it can be joined directly in front of a token.
     */
    TOKEN_PREFIX("bearer","Bearer "),
    TOKEN_SECRET("secret","YOUR_TOKEN_SECRET"),
    TOKEN_EXPIRE("expire","3600"),
    TOKEN_USER_ID("id","token_user_id"),
    TOKEN_USER_NAME("name","token_user_name"),
    TOKEN_USER_PASSWORD("password","token_user_password"),
    TOKEN_TYPE("type","oauth"),
    TOKEN_CREATE_TIME("time","token_create_time"),
    TOKEN_SESSION("session","sessionId"),

	AUTHING_HEADER_KEY("authing","authentication"),
	AUTHING_USER_KEY("authing-user","authing-user"),
	AUTHING_CLIENT_ID("authing-client-id","YOUR_AUTHING_CLIENT_ID"),
	AUTHING_TOKEN("authing-token","authing-token")

    ;
    /**
     * 事件代码
     */
    private String code;
    /**
     * 说明
     */
    private String message;

    TokenEnum(final String code,final String message) {
        this.code = code;
        this.message = message;
    }

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
    
    
}
