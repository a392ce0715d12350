/*
 * Bundles what an app needs to launch a WeChat Pay payment: app and merchant IDs, prepay session
 * ID, nonce, timestamp, the package value and several signature variants, plus the merchant order
 * number and the SDK's prepay response. Lombok generates the getters, setters, equals and
 * toString.
 */
package com.evdelia.portal.entity;

import com.wechat.pay.java.service.payments.app.model.PrepayWithRequestPaymentResponse;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("APP调起支付返回对象")
public class AppPayData {
    @ApiModelProperty("微信开放平台审核通过的移动应用AppID")
    private String appid;
    @ApiModelProperty("请填写商户号mchid对应的值")
    private String partnerid;
    @ApiModelProperty("微信返回的支付交易会话ID，该值有效期为2小时")
    private String prepayid;
    @ApiModelProperty("原来的签名，使用字段AppID、timeStamp、nonceStr、prepayid计算得出的签名值 注意：取值RSA格式")
    private String sign;
    @ApiModelProperty("base64签名，使用字段AppID、timeStamp、nonceStr、prepayid计算得出的签名值 注意：取值RSA格式")
    private String base64Sign;
    @ApiModelProperty("随机字符串，不长于32位。推荐随机数生成算法")
    private String noncestr;
    @ApiModelProperty("时间戳，标准北京时间，时区为东八区，自1970年1月1日 0点0分0秒以来的秒数。注意：部分系统取到的值为毫秒级，需要转换成秒(10位数字)。")
    private String timestamp;
    /**
     * Named package2 because package is a reserved word in Java and cannot be used as a field
     * name.
     */
    @ApiModelProperty("暂填写固定值Sign=WXPay")
    private String package2;
    private String signSHA256;
    private String base64SignSHA256;
    private String signMD5;
    private String base64SignMD5;
    @ApiModelProperty("商户订单号")
    private String out_trade_no;
    private PrepayWithRequestPaymentResponse prepayWithRequestPaymentResponse;
}
