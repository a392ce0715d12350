/*
 * Reports a user's security status: password strength and whether phone and email are bound, with
 * Lombok generating the accessors.
 */
package com.evdelia.portal.controller.view.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("安全中心")
public class UserSecurityResponse {
    /**
     * 用户id
     */
    @ApiModelProperty("用户ID")
    private String userId;

    @ApiModelProperty("密码强度 0:弱 1:中 2:强")
    private int passStrength;

    /**
     * 手机号绑定状态 0:已经绑定 1:未绑定
     */
    @ApiModelProperty("手机号绑定 0:已经绑定 1:未绑定")
    private int phoneBinding = 1;

    /**
     * 邮箱绑定状态 0:已经绑定 1:未绑定
     */
    @ApiModelProperty("邮箱绑定 0:已经绑定 1:未绑定")
    private int emailBinding = 1;
}
