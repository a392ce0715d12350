package com.evdelia.portal.controller.view.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * VIP商品
 */
@Data
public class VipGoodsRequest {
    /**
     * 商品主键
     */
    @ApiModelProperty("商品主键")
    private String id;
    /**
     * 商品名称
     */
    @ApiModelProperty(value = "商品名称", required = true)
    private String name;
    /**
     * 支付方式
     */
    @ApiModelProperty(value = "支付方式", example = "1：微信 2：其他", required = true)
    private String payMode;
    /**
     * 特权
     */
    @ApiModelProperty(value = "VIP特权", required = true)
    private String privilege;
    /**
     * 会员时长
     */
    @ApiModelProperty(value = "会员时长", required = true)
    private String vipDate;
    /**
     * 会员金额
     */
    @ApiModelProperty(value = "会员金额", required = true)
    private String vipMoney;
}
