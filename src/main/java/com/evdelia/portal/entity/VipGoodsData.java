/*
 * VIP product for sale; vipDate and vipMoney are strings, so callers must parse them before
 * computing a duration or price.
 */
package com.evdelia.portal.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * VIP商品
 */
@Data
public class VipGoodsData {
    private String id;

    private String name;

    private String payMode;

    private String privilege;

    private String vipDate;

    private String vipMoney;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
