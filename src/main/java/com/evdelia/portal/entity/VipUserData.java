/*
 * Membership record linking a user to the VIP product bought, with start and end dates kept as
 * strings.
 */
package com.evdelia.portal.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 用户VIP记录
 */
@Data
public class VipUserData {
    private String id;

    private String userId;

    private String vipGoodsId;

    private String vipStartDate;

    private String vipEndDate;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
