/*
 * Holds the parameters a mini-program needs to start a payment, plus the raw payment data, with
 * Lombok generating accessors, equality, toString and the no-argument constructor.
 */
package com.evdelia.portal.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 跳转小程序支付数据
 **/
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@ToString
public class MiniprogramPayData {
    // 公共参数
    private String timeStamp;
    private String nonceStr;
    private String package_;
    /**
     * Java forbids a field named package, so this field is written to JSON under that key.
     */
    @JsonProperty(value = "package")
    private String packageParam;
    /**
     * Each new instance starts as wxpay until a setter replaces it.
     */
    private String provider = "wxpay";
    private String signType;
    private String paySign;
    // 小程序支付参数
    private String out_trade_no;
    private String prepay_id;
    private String description;
    private Integer total;
    // 原始数据
    private Object rawData;
}
