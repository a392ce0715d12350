/*
 * Body for creating a user from the WeChat side, with profile fields and an openId; newUser in the
 * tests sends only name, password and nickname.
 */
package com.evdelia.portal.controller.view.request;

import lombok.Data;

/**
 * 添加用户-微信端
 */
@Data
public class UserAddRequest {
    private String accountName;

    private String password;

    private String nickname;

    private String openId;

    private String gender;

    private String location;

    private String nation;

    private String logoPath;
}
