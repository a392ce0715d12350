/*
 * Registration body: account name and password, plus a phone and the SMS code sent to it.
 */
package com.evdelia.portal.controller.view.request;

import lombok.Data;

/**
 * 账号密码注册
 */
@Data
public class UserAddByNamePassRequest {
    private String accountName;

    private String password;

    private String phone;

    private String checkCode;
}
