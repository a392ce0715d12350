/*
 * User record as returned by login, registration and profile endpoints, including the two
 * response-only fields.
 */
package com.evdelia.portal.entity;

import java.util.Date;

import lombok.Data;

/**
 * 用户；token 与 newUser 只用于返回，不是表字段
 */
@Data
public class SysUser {
    private String id;

    private String accountName;

    /**
     * Stored in a transformed form for accounts made through the API, yet a plain value written
     * straight to the table still logs in, per LoginApiTest.
     */
    private String password;

    private String phone;

    private String openId;

    private String nickname;

    private String gender;

    private String location;

    private String nation;

    private String logoPath;

    private String type;

    private Boolean enable;

    private Boolean isVip;

    private Long vipResidueDate;

    private String vipEndDate;

    private Date createTime;

    private Date updateTime;

    private String token;

    /**
     * True only when an SMS login has just created the account.
     */
    private Boolean newUser;
}
