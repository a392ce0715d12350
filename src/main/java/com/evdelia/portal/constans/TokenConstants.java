/*
 * Holds the names and fixed values used when building and reading tokens: claim keys, issuer,
 * header name, prefix and cache key parts. JTI is computed once, when the interface is
 * initialized, so all uses share that single id.
 */
package com.evdelia.portal.constans;

import com.evdelia.portal.util.PrimaryIdUtils;

public interface TokenConstants {
    /**
     * JWT ID
     */
    String JTI = PrimaryIdUtils.getId().toString();

    /**
     * 签发者
     */
    String ISS = "S-DaaS";

    /**
     * 角色权限信息
     */
    String AUTHORITIES = "authorities";

    /**
     * JWT签名密钥
     */
    String SECRET = "<JWT_SECRET_PLACEHOLDER>";

    /**
     * 授权信息字段
     */
    String HEADER = "Authorization";

    String SDAAS_TOKEN = "sdaas-token";

    /**
     * token分割
     */
    String PREFIX = "Bearer";

    /**
     * 当前登录用户
     */
    String CURRENT_LOGIN_USER = "current_login_user:";

    /**
     * 用户ID
     */
    String USER_ID = "user_id";

    /**
     * 用户手机号
     */
    String USER_PHONE = "user_phone";

    /**
     * 用户邮箱
     */
    String USER_EMAIL = "user_email";

}
