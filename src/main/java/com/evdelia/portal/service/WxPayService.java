/*
 * Contract for WeChat Pay operations on VIP goods: placing orders for app and mini program payers,
 * handling raw notification bodies, refunding by out trade number, querying a transaction, and
 * marking a purchase successful, which yields a SysUser.
 */
package com.evdelia.portal.service;

import com.evdelia.portal.controller.view.response.ResultMap;
import com.evdelia.portal.entity.AppPayData;
import com.evdelia.portal.entity.SysUser;
import com.wechat.pay.java.service.payments.model.Transaction;

public interface WxPayService {

    ResultMap unifiedOrder(String vipGoodsId);

    String notify(String body) throws Exception;

    ResultMap refund(String outTradeNo, double refundAmount, String refundReason);

    AppPayData unifiedOrderV3(String vipGoodsId);

    SysUser success(String vipGoodsId, String outTradeNo);

    Transaction queryOrderByOutTradeNo(String outTradeNo);
    Object miniprogramUnifiedOrder(String vipGoodsId, String openid);

    String miniprogramNotify(String body);

    SysUser miniprogramSuccess(String vipGoodsId, String outTradeNo);
}
