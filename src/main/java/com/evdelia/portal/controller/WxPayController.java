/*
 * Maps the /wxpay endpoints onto WxPayService: placing APP and mini-program orders for a VIP goods
 * id, receiving WeChat Pay notifications, confirming a payment by goods id and outTradeNo,
 * querying an order and refunding. Each handler only forwards its parameters and wraps the service
 * result. unifiedOrder and refund answer a ResultMap with code 0 or 500. The notify handlers
 * return the service's string as the raw body. All others wrap their data in RestResponse.ok, so
 * service failures reach the client only as exceptions.
 */
package com.evdelia.portal.controller;

import com.evdelia.portal.controller.view.RestResponse;
import com.evdelia.portal.controller.view.response.ResultMap;
import com.evdelia.portal.entity.AppPayData;
import com.evdelia.portal.entity.SysUser;
import com.evdelia.portal.service.WxPayService;
import com.wechat.pay.java.service.payments.model.Transaction;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "微信支付", value = "WxPayController")
@RequestMapping("/wxpay")
public class WxPayController {

    @Autowired
    private WxPayService wxPayService;

    @ApiOperation("APP支付统一下单")
    @PostMapping("/unifiedOrder")
    public ResultMap unifiedOrder(@RequestParam("vipGoodsId") String vipGoodsId) {
        // Returns the service's ResultMap as is, so its code 0 or 500 decides success rather than
        // the RestResponse envelope.
        return wxPayService.unifiedOrder(vipGoodsId);
    }

    @ApiOperation("APP支付下单(v3)")
    @PostMapping("/unifiedOrder2")
    public RestResponse<AppPayData> unifiedOrderV3(@RequestParam("vipGoodsId") String vipGoodsId) {
        return RestResponse.ok(wxPayService.unifiedOrderV3(vipGoodsId));
    }

    @ApiOperation("小程序支付下单")
    @PostMapping("/miniprogramUnifiedOrder")
    public RestResponse<Object> miniprogramUnifiedOrder(@RequestParam("vipGoodsId") String vipGoodsId,
                                                        @RequestParam(value = "openid", required = false) String openid) {
        // openid is optional; when it is omitted the service receives null and decides how to
        // proceed.
        return RestResponse.ok(wxPayService.miniprogramUnifiedOrder(vipGoodsId, openid));
    }

    @ApiOperation("APP支付回调")
    @PostMapping("/notify")
    public String notify(@RequestBody String notifyStr) throws Exception {
        return wxPayService.notify(notifyStr);
    }

    @ApiOperation("小程序支付回调")
    @PostMapping("/miniprogramNotify")
    public String miniprogramNotify(@RequestBody String notifyStr) {
        // Same raw-text handling as notify, but without a throws clause, so the service may throw
        // only unchecked exceptions here.
        return wxPayService.miniprogramNotify(notifyStr);
    }

    @ApiOperation("APP支付成功确认")
    @GetMapping("/success")
    public RestResponse<SysUser> success(@RequestParam("vipGoodsId") String vipGoodsId,
                                         @RequestParam("outTradeNo") String outTradeNo) {
        // Returns the user record the service yields after confirming the order, so the client can
        // refresh its VIP state.
        return RestResponse.ok(wxPayService.success(vipGoodsId, outTradeNo));
    }

    @ApiOperation("小程序支付成功确认")
    @GetMapping("/miniprogramSuccess")
    public RestResponse<SysUser> miniprogramSuccess(@RequestParam("vipGoodsId") String vipGoodsId,
                                                    @RequestParam("outTradeNo") String outTradeNo) {
        return RestResponse.ok(wxPayService.miniprogramSuccess(vipGoodsId, outTradeNo));
    }

    @ApiOperation("查询订单")
    @GetMapping("/queryOrder")
    public RestResponse<Transaction> queryOrderByOutTradeNo(@RequestParam("outTradeNo") String outTradeNo) {
        // Answers the SDK's Transaction model as data, serialized field by field.
        return RestResponse.ok(wxPayService.queryOrderByOutTradeNo(outTradeNo));
    }

    @ApiOperation("退款")
    @PostMapping("/refund")
    public ResultMap refund(@RequestParam(value = "outTradeNo", required = false) String outTradeNo,
                            @RequestParam("refundAmount") double refundAmount,
                            @RequestParam(value = "refundReason", defaultValue = "") String refundReason) {
        return wxPayService.refund(outTradeNo, refundAmount, refundReason);
    }
}
