/*
 * Pairs each user attribute with two strings: a short code and a snake_case message. TokenUtils
 * uses the message as the JWT claim key for most attributes, but the code for department id. The
 * constructor only stores the two values, and they have no setters.
 */
package com.evdelia.portal.config.interceptor;

public enum TokenEnum {

    /**
     * 主键
     */
    TOKEN_USER_ID("id", "token_user_id"),

    /**
     * 部门ID
     */
    TOKEN_DEPARTMENT_ID("departmentId", "token_department_id"),

    /**
     * 名称
     */
    TOKEN_NAME("name", "token_name"),

    /**
     * 账号
     */
    TOKEN_ACCOUNT("accouny", "token_account"),

    /**
     * 电话号码
     */
    TOKEN_PHONE("phone", "token_phone"),

    /**
     * 员工id
     */
    TOKEN_EMPLOYEE_ID("employeeId", "token_employee_id"),

    /**
     * 角色id
     */
    TOKEN_ROLE_ID("roleId", "token_role_id"),

    /**
     * 角色名称
     */
    TOKEN_ROLE_NAME("roleName", "token_role_name");


    private String code;

    private String message;

    TokenEnum(final String code, final String message) {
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
