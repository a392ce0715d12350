/*
 * Order for a VIP product; outTradeNo is the merchant order number that the pay endpoints take,
 * and status is kept as a string.
 */
package com.evdelia.portal.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * VIP订单，status：1待支付 2已支付
 */
@Data
public class VipOrderData {
    private String id;

    private String outTradeNo;

    private String status;

    private String vipGoodsId;

    private String userId;

    private String openid;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
