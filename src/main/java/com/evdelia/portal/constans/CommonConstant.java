/*
 * Shared string and char constants kept in one interface so user setup, file handling and app
 * registration read the same codes, defaults and path prefixes. Nested interfaces group the codes
 * by category: file types, user add types, and fixed app settings.
 */
package com.evdelia.portal.constans;

public interface CommonConstant {

    String USER_TYPE_1 = "1";

    /**
     * 默认密码
     */
    String DEFAULT_PASSWORD = "123456";

    /**
     * 默认角色ID
     */
    String DEFAULT_ROLE_ID = "1";

    /**
     * 默认状态
     */
    char DEFAULT_STATUS = '0';

    String DEFAULT_0 = "0";
    /**
     * Ends with a slash, so a user-pool path segment can be appended without adding a separator.
     */
    String DEFAULT_AUTH_PATH_PREFIX = "http://192.168.110.114:9007/S-DaaS-auth/userpool/";

    /**
     * 文件资源路径前缀
     */
    String FILE_PATH_PREFIX = "http://192.168.110.114:9007";


    interface FileType{
        String FILE_TYPE_APP = "0";
        String FILE_TYPE_USER_POOL = "1";
        String FILE_TYPE_USER = "2";
    }

    interface UserAddType{
        String USER_ADD_TYPE_0 = "0";
        String USER_ADD_TYPE_1 = "1";
        String USER_ADD_TYPE_2 = "2";
    }
    interface App{
        /**
         * 应用标识
         */
        String APP_IDENTIFIER = "192.168.110.114";

        /**
         * 应用类型
         */
        String APP_JWKS = "id_token";

        /**
         * 应用安全协议
         */
        String APP_PROTOCOL = "Oauth2";
    }
}
