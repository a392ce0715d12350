/*
 * Creates WeChat Pay orders for VIP goods and turns confirmed payments into VIP membership. Orders
 * are placed in three ways: the legacy XML APP unified order, the v3 APP prepay, or the v3 JSAPI
 * mini-program prepay. Each successful placement stores a VipOrderData row with status "1" under a
 * freshly generated merchant order number. Payment is then confirmed either by a client call
 * (success or miniprogramSuccess), which asks WeChat for the trade state through
 * queryOrderByOutTradeNo, or by the mini-program XML notification, which verifies the signature
 * and runs handleVipLogic. On success the membership end date is extended or restarted, copied
 * onto SysUser, and the order moves to status "2". No SDK client is shared: each method builds its
 * own from the injected configs and v3Key.
 */
package com.evdelia.portal.service.impl;

import com.evdelia.portal.config.WxPayAppConfig;
import com.evdelia.portal.config.WxPayMiniprogramConfig;
import com.evdelia.portal.config.interceptor.TokenUtils;
import com.evdelia.portal.controller.view.response.ResultMap;
import com.evdelia.portal.entity.AppPayData;
import com.evdelia.portal.entity.MiniprogramPayData;
import com.evdelia.portal.entity.SysUser;
import com.evdelia.portal.entity.VipGoodsData;
import com.evdelia.portal.entity.VipOrderData;
import com.evdelia.portal.entity.VipUserData;
import com.evdelia.portal.mapper.SysUserMapper;
import com.evdelia.portal.service.VipGoodsService;
import com.evdelia.portal.service.WxPayService;
import com.evdelia.portal.util.DateUtils;
import com.evdelia.portal.util.PrimaryIdUtils;
import com.github.wxpay.sdk.WXPay;
import com.github.wxpay.sdk.WXPayConstants;
import com.github.wxpay.sdk.WXPayUtil;
import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.wechat.pay.java.core.cipher.SignatureResult;
import com.wechat.pay.java.service.payments.app.AppService;
import com.wechat.pay.java.service.payments.app.AppServiceExtension;
import com.wechat.pay.java.service.payments.app.model.Amount;
import com.wechat.pay.java.service.payments.app.model.PrepayRequest;
import com.wechat.pay.java.service.payments.app.model.PrepayResponse;
import com.wechat.pay.java.service.payments.app.model.PrepayWithRequestPaymentResponse;
import com.wechat.pay.java.service.payments.jsapi.JsapiService;
import com.wechat.pay.java.service.payments.jsapi.model.Payer;
import com.wechat.pay.java.service.payments.jsapi.model.QueryOrderByOutTradeNoRequest;
import com.wechat.pay.java.service.payments.model.Transaction;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 微信支付业务逻辑实现
 * @Classname WxPayServiceImpl
 * @PackageName com.evdelia.portal.service.impl
 */
@Service
public class WxPayServiceImpl implements WxPayService {

    private final Logger logger = LoggerFactory.getLogger(WxPayServiceImpl.class);

    /**
     * APIv3 key for the APP merchant. It feeds every APP-side RSAAutoCertificateConfig and also
     * keys the MD5/HMAC signatures in unifiedOrderV3; the mini-program paths take their key from
     * WxPayMiniprogramConfig instead.
     */
    @Value("${wxpay.app.v3-key}")
    private String v3Key;
    @Autowired
    private SysUserMapper sysUserMapper;
    @Autowired
    private WxPayAppConfig wxPayAppConfig;
    @Autowired
    private WxPayMiniprogramConfig wxPayMiniprogramConfig;
    @Autowired
    private VipGoodsService vipGoodsService;

    /**
     * 微信支付，APP支付统一下单
     */
    @Override
    public ResultMap unifiedOrder(String vipGoodsId) {
        // 需要返回的信息
        Map<String, String> returnMap = new HashMap<>();
        // Stays empty unless both return_code and result_code are SUCCESS; the finally block
        // relies on that emptiness to decide whether a pending order row is written.
        Map<String, String> responseMap = new HashMap<>();
        Map<String, String> requestMap = new HashMap<>();

        // Starts as "" so the catch block has something to log when the failure happens before an
        // order number exists.
        String orderNo = "";
        try {
            VipGoodsData vipGoodsData = vipGoodsService.getById(vipGoodsId);
            if (Objects.isNull(vipGoodsData)) {
                throw new RuntimeException("商品不存在");
            }
            String vipMoney = vipGoodsData.getVipMoney();

            // A price that is not numeric throws NumberFormatException here, which the catch below
            // turns into the generic unified-order error.
            double amount = Double.parseDouble(vipMoney);
            orderNo = PrimaryIdUtils.getId().toString();
            WXPay wxpay = new WXPay(wxPayAppConfig);
            requestMap.put("body", vipGoodsData.getName());
            requestMap.put("out_trade_no", orderNo);
            // Yuan to fen with rounding, because multiplying a double can land just below the
            // whole number: 0.29 * 100 is 28.999999999999996, which a bare (int) cast would turn
            // into 28, while Math.round gives 29.
            requestMap.put("total_fee", String.valueOf((int) Math.round(amount * 100)));
            requestMap.put("trade_type", "APP");
            requestMap.put("notify_url", wxPayAppConfig.getPayNotifyUrl());
            // 调用微信统一下单接口
            Map<String, String> resultMap = wxpay.unifiedOrder(requestMap);
            logger.info("下单返回的信息是:{}", resultMap);
            String returnCode = resultMap.get("return_code");
            // return_code reports whether the call itself went through and result_code whether the
            // order was accepted, so both are checked before the prepay id is trusted.
            if ("SUCCESS".equals(returnCode)) {
                // 业务结果
                String resultCode = resultMap.get("result_code");
                if ("SUCCESS".equals(resultCode)) {
                    responseMap = resultMap;
                }
            }
            // Returning here still runs the finally block, but responseMap is empty, so no order
            // row is created for a rejected unified order.
            if (responseMap.isEmpty()) {
                return ResultMap.error("获取预支付交易会话标识失败");
            }

            // 定义时间戳字段变量
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

            returnMap.put("appid", wxPayAppConfig.getAppID());
            returnMap.put("partnerid", wxPayAppConfig.getMchID());
            // prepayid, noncestr and sign are taken straight from the unified-order response
            // rather than generated here; only timestamp is new.
            returnMap.put("prepayid", responseMap.get("prepay_id"));
            returnMap.put("noncestr", responseMap.get("nonce_str"));
            returnMap.put("timestamp", timestamp);
            returnMap.put("package", "Sign=WXPay");
            returnMap.put("sign", responseMap.get("sign"));

            // 返回商户订单号
            returnMap.put("out_trade_no", orderNo);

            // 加密多种方式，按需使用即可
            String signMD5 = WXPayUtil.generateSignature(returnMap, wxPayAppConfig.getKey(),
                    WXPayConstants.SignType.MD5);
            // Both MD5 and HMAC-SHA256 signatures are computed over the same returnMap with the
            // APP merchant key, so the client can use whichever type it was set up for.
            String signSHA256 = WXPayUtil.generateSignature(returnMap, wxPayAppConfig.getKey(),
                    WXPayConstants.SignType.HMACSHA256);

            returnMap.put("signMD5", signMD5);
            returnMap.put("signSHA256", signSHA256);
            // The Base64 values encode the text of each signature in the platform default charset,
            // not a raw digest.
            returnMap.put("base64SignMD5", Base64.getEncoder().encodeToString(signMD5.getBytes()));
            returnMap.put("base64SignSHA256", Base64.getEncoder().encodeToString(signSHA256.getBytes()));

            logger.info("返回的信息是:{}", returnMap);

            return ResultMap.ok().put("data", returnMap);
        } catch (Exception e) {
            // Only the exception message is logged; the caller receives a fixed error text either
            // way.
            logger.error("订单号：{}，错误信息：{}", orderNo, e.getMessage());
            return ResultMap.error("微信支付统一下单失败");
        }finally {
            // 只有拿到预支付交易会话标识时才生成订单
            if (!responseMap.isEmpty()) {
                // Runs after the return value has been chosen, on both the success and the error
                // path. If insertVipOrder throws here, that exception replaces the ResultMap the
                // method was about to return.
                insertVipOrder(orderNo, vipGoodsId);
            }
        }
    }

    /**
     * 为当前登录用户生成待支付订单
     */
    private void insertVipOrder(String orderNo, String vipGoodsId) {
        // The order row is keyed by its own generated id, while outTradeNo links it to WeChat. The
        // success methods later look it up by outTradeNo and compare its user id with the
        // caller's.
        VipOrderData data = new VipOrderData();
        data.setId(PrimaryIdUtils.getId().toString());
        data.setOutTradeNo(orderNo);
        // 1待支付(生成订单)
        data.setStatus("1");
        data.setVipGoodsId(vipGoodsId);
        // The owner comes from TokenUtils for the current call. The ownership check in
        // success/miniprogramSuccess compares against this value, so the same user must confirm
        // the payment.
        data.setUserId(TokenUtils.getUserId());
        data.setCreateTime(LocalDateTime.now());
        data.setUpdateTime(LocalDateTime.now());
        vipGoodsService.insertVipOrderData(data);
    }

    /**
     * 微信支付回调
     *
     * @param notifyStr 回调报文
     * @return 响应XML
     */
    @Override
    public String notify(String notifyStr) {
        // Returned unchanged whenever parsing, signature verification, the return code or the
        // order number check fails, telling WeChat the notification was not accepted.
        String xmlBack = "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[报文为空]]></return_msg></xml> ";
        Map<String, String> resultMap;
        try {
            // Malformed or empty XML throws here and ends in the catch, so the FAIL reply is sent.
            resultMap = WXPayUtil.xmlToMap(notifyStr);
            WXPay wxpayApp = new WXPay(wxPayAppConfig);
            // 调用官方SDK中的验证签名接口
            boolean verifyFlag = wxpayApp.isPayResultNotifySignatureValid(resultMap);
            // 验证签名通过
            if (verifyFlag) {
                // 验证签名通过后，获取通知中关于交易状态以及流水号等参数
                String returnCode = resultMap.get("return_code");
                String outTradeNo = resultMap.get("out_trade_no");
                // A message without return_code throws NullPointerException here, which the outer
                // catch turns into the FAIL reply.
                if (returnCode.equals("SUCCESS")) {
                    if (StringUtils.isNotBlank(outTradeNo)) {


                        logger.info("微信手机支付回调成功,订单号:{}", outTradeNo);
                        // Only acknowledges the notification; no order or membership row is
                        // touched in this method, so those changes depend on success() being
                        // called.
                        xmlBack = "<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>";
                    }
                }
            }
        } catch (Exception e) {
            // The error goes to standard error only, and xmlBack keeps its FAIL value.
            e.printStackTrace();
        }
        return xmlBack;
    }

    /**
     * 微信退款
     *
     * @param orderNo      订单编号
     * @param amount       退款金额（元）
     * @param refundReason 退款原因
     * @return 退款结果
     */
    @Override
    public ResultMap refund(String orderNo, double amount, String refundReason) {
        // Checked before any lookup so a blank order number never reaches the database or WeChat.
        if (StringUtils.isBlank(orderNo)) {
            return ResultMap.error("订单编号不能为空");
        }
        // Rejects zero and negative amounts; the upper bound is left to WeChat, which compares
        // refund_fee with total_fee.
        if (amount <= 0) {
            return ResultMap.error("退款金额必须大于0");
        }

        VipOrderData vipOrderData = vipGoodsService.getOrderByOutTradeNo(orderNo);
        if (Objects.isNull(vipOrderData)) {
            return ResultMap.error("订单不存在");
        }
        // total_fee is taken from the goods' current price via the order's goods id, not from an
        // amount stored on the order row.
        VipGoodsData vipGoodsData = vipGoodsService.getById(vipOrderData.getVipGoodsId());

        Map<String, String> responseMap = new HashMap<>();
        Map<String, String> requestMap = new HashMap<>();

        // Uses the APP merchant config for every refund, including orders placed through the
        // mini-program.
        WXPay wxpay = new WXPay(wxPayAppConfig);

        //商户订单号
        requestMap.put("out_trade_no", orderNo);
        //退款单号
        requestMap.put("out_refund_no", UUID.randomUUID().toString().replaceAll("-", ""));
        //订单总金额
        requestMap.put("total_fee", String.valueOf((int) Math.round(Double.parseDouble(vipGoodsData.getVipMoney()) * 100)));
        //退款金额，单位为分
        requestMap.put("refund_fee", String.valueOf((int) Math.round(amount * 100)));
        //退款原因
        requestMap.put("refund_desc", refundReason);


        try {
            // Only the network/SDK call is guarded; its failure returns a generic error, while
            // business rejections are read from the response below.
            responseMap = wxpay.refund(requestMap);
        } catch (Exception e) {
            logger.error("订单号：{}，退款失败", orderNo, e);
            return ResultMap.error("微信退款失败");
        }
        String return_code = responseMap.get("return_code");
        String return_msg = responseMap.get("return_msg");
        // As with ordering, return_code is the transport result and result_code the business
        // result. The message passed back is err_code_des in the second case and return_msg in the
        // first.
        if ("SUCCESS".equals(return_code)) {
            // 业务结果
            String result_code = responseMap.get("result_code");
            String err_code_des = responseMap.get("err_code_des");
            if ("SUCCESS".equals(result_code)) {
                // Success means WeChat accepted the refund request; no order status is changed
                // here.
                return ResultMap.ok("退款申请成功");
            } else {
                logger.info("订单号:{}错误信息:{}", orderNo, err_code_des);
                return ResultMap.error(err_code_des);
            }
        } else {
            logger.info("订单号:{}错误信息:{}", orderNo, return_msg);
            return ResultMap.error(return_msg);
        }
    }


    /**
     * Places an APP order through the v3 API. It prepays twice with the same order number: once to
     * get the prepay id for the hand-built signatures, and once through AppServiceExtension, whose
     * ready-made payment parameters are also returned. The pending order row is stored last.
     */
    @Override
    public AppPayData unifiedOrderV3(String vipGoodsId) {
        logger.info("微信APP支付基础信息:{}", wxPayAppConfig);
        VipGoodsData data = vipGoodsService.getById(vipGoodsId);
        if (Objects.isNull(data)) {
            throw new RuntimeException("VIP商品不存在");
        }
        // Built per call from the merchant id, the private key file, its serial number and v3Key;
        // a wrong path or serial fails here before any order exists.
        Config config = new RSAAutoCertificateConfig.Builder()
                .merchantId(wxPayAppConfig.getMchID())
                .privateKeyFromPath(wxPayAppConfig.getCertPath())
                .merchantSerialNumber(wxPayAppConfig.getMerchantSerialNumber())
                .apiV3Key(v3Key)
                .build();
        AppService service = new AppService.Builder().config(config).build();
        // 商户下单
        String orderNo = PrimaryIdUtils.getId().toString();
        PrepayRequest request = new PrepayRequest();
        Amount amount = new Amount();
        String money = data.getVipMoney();
        // Yuan to fen with rounding, e.g. "0.29" gives 29 rather than 28.
        int orderAmount = (int) Math.round(Double.parseDouble(money) * 100);
        amount.setTotal(orderAmount);
        request.setAmount(amount);
        // appId
        request.setAppid(wxPayAppConfig.getAppID());
        request.setMchid(wxPayAppConfig.getMchID());
        request.setDescription(data.getName());
        request.setNotifyUrl(wxPayAppConfig.getPayNotifyUrl());
        request.setOutTradeNo(orderNo);
        // First prepay; only its prepay id is used further down, in the map and in the RSA sign
        // string.
        PrepayResponse response = service.prepay(request);
        logger.info("调用微信app下单返回的信息是:{}", response);
        String prepayId = response.getPrepayId();

        AppPayData appPayData = new AppPayData();
        appPayData.setAppid(wxPayAppConfig.getAppID());
        appPayData.setPrepayid(prepayId);
        appPayData.setPartnerid(wxPayAppConfig.getMchID());
        // 32 hex characters; the same nonce goes into the map, the RSA sign string and the
        // returned data, so they all describe one request.
        String noncestr = UUID.randomUUID().toString().replaceAll("-", "");
        appPayData.setNoncestr(noncestr);
        // Holds only the fields signed by the MD5/HMAC variants below; it is never returned.
        Map<String, String> returnMap = new HashMap<>();
        // 定义时间戳字段变量
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        returnMap.put("appid", wxPayAppConfig.getAppID());
        returnMap.put("timestamp", timestamp);
        returnMap.put("noncestr", noncestr);
        returnMap.put("prepayid", prepayId);

        // The second prepay reuses the same Amount object and out_trade_no, so it describes the
        // same order. Its response carries SDK-computed payment parameters alongside the
        // hand-built ones.
        AppServiceExtension appServiceExtension = new AppServiceExtension.Builder().config(config).build();
        PrepayRequest prepayRequest = new PrepayRequest();
        prepayRequest.setAmount(amount);
        // appId
        prepayRequest.setAppid(wxPayAppConfig.getAppID());
        prepayRequest.setMchid(wxPayAppConfig.getMchID());
        prepayRequest.setDescription(data.getName());
        prepayRequest.setNotifyUrl(wxPayAppConfig.getPayNotifyUrl());
        prepayRequest.setOutTradeNo(orderNo);
        PrepayWithRequestPaymentResponse prepayWithRequestPaymentResponse = appServiceExtension.prepayWithRequestPayment(prepayRequest);
        appPayData.setPrepayWithRequestPaymentResponse(prepayWithRequestPaymentResponse);
        // 签名串: appId\ntimestamp\nnoncestr\nprepay_id=...\n

        SignatureResult signatureResult = config.createSigner().sign(wxPayAppConfig.getAppID() + "\n"
                + timestamp + "\n"
                + noncestr + "\n"
                + "prepay_id=" + prepayId + "\n");
        String sign = signatureResult.getSign();
        logger.info("签名值是:{}", sign);
        appPayData.setSign(sign);
        appPayData.setBase64Sign(Base64.getEncoder().encodeToString(sign.getBytes()));
        try {
            // Uses v3Key as the key for the v2-style MD5/HMAC signatures over returnMap; any
            // failure aborts before the order row is written.
            String signMD5 = WXPayUtil.generateSignature(returnMap, v3Key, WXPayConstants.SignType.MD5);
            String signSHA256 = WXPayUtil.generateSignature(returnMap, v3Key, WXPayConstants.SignType.HMACSHA256);

            appPayData.setSignMD5(signMD5);
            appPayData.setBase64SignMD5(Base64.getEncoder().encodeToString(signMD5.getBytes()));
            appPayData.setSignSHA256(signSHA256);
            appPayData.setBase64SignSHA256(Base64.getEncoder().encodeToString(signSHA256.getBytes()));
        } catch (Exception e) {
            logger.error("生成微信签名失败:", e);
            throw new RuntimeException("生成微信签名失败");
        }

        appPayData.setTimestamp(timestamp);
        appPayData.setOut_trade_no(orderNo);
        // Inserted only after both prepays and all signatures succeeded, so any exception above
        // leaves no order row.
        insertVipOrder(orderNo, vipGoodsId);

        return appPayData;
    }

    /**
     * Confirms an APP payment for the logged-in user. It checks goods, order ownership and pending
     * status, asks WeChat for the trade state, and on SUCCESS extends membership, updates SysUser
     * and marks the order paid.
     */
    @Override
    public SysUser success(String vipGoodsId, String outTradeNo) {
        VipGoodsData data = vipGoodsService.getById(vipGoodsId);
        if (Objects.isNull(data)) {
            throw new RuntimeException("VIP商品不存在");
        }
        VipOrderData vipOrderData = vipGoodsService.getOrderByOutTradeNo(outTradeNo);
        String userId = TokenUtils.getUserId();
        // 订单须是这件商品、这个用户的
        if (Objects.isNull(vipOrderData) || !vipGoodsId.equals(vipOrderData.getVipGoodsId())
                || !Objects.equals(vipOrderData.getUserId(), userId)) {
            throw new RuntimeException("订单不存在");
        }
        // Only status "1" passes. A second call after a paid order throws here, which keeps
        // membership from being extended twice for one payment.
        if (!"1".equals(vipOrderData.getStatus())) {
            throw new RuntimeException("订单已处理");
        }
        Transaction transaction = queryOrderByOutTradeNo(outTradeNo);
        Transaction.TradeStateEnum tradeState = transaction.getTradeState();
        // Compares the enum constant's name, so only SUCCESS grants VIP; states such as NOTPAY or
        // CLOSED take the else branch.
        if ("SUCCESS".equals(tradeState.name())) {
            logger.info("支付成功:{}", transaction);
            VipUserData vipUserData = vipGoodsService.selectByUserId(userId, vipGoodsId);

            String vipStartDate = "";
            String vipEndDate = "";
            // Number of days the goods add, parsed with Integer.parseInt below; a non-integer
            // value throws NumberFormatException.
            String vipDate = data.getVipDate();
            if (Objects.isNull(vipUserData)) {
                // 没有VIP记录，从今天开始计算
                vipStartDate = DateUtils.toStringYMD(new Date());
                vipEndDate = DateUtils.getAfterDate(Integer.parseInt(vipDate));
            } else {
                String vipEndDateStr = vipUserData.getVipEndDate();
                Date oldVipEndDate = DateUtils.toDateYMDHMS(vipEndDateStr);
                Date todayDate = DateUtils.toDateYMDHMS(DateUtils.toStringYMD(new Date()));
                // 小于等于0表示VIP未过期，在原结束日期上续期；大于0表示已过期，重新开始计算
                int compareTo = todayDate.compareTo(oldVipEndDate);
                // Date.compareTo yields -1, 0 or 1, so this means today is on or before the old
                // end date. Example: old end 10 days ahead and vipDate "30" gives a new end 40
                // days ahead, with the old start kept.
                if (compareTo == 0 || compareTo == -1) {
                    vipEndDate = DateUtils.getDesignDateStr(oldVipEndDate, DateUtils.sdfyyyyMMdd, Integer.parseInt(vipDate));
                    vipStartDate = vipUserData.getVipStartDate();
                } else {
                    // An expired record is deleted and the term restarts today, e.g. vipDate "30"
                    // ends 30 days from today.
                    vipGoodsService.deleteVipUser(vipUserData.getId());
                    vipStartDate = DateUtils.toStringYMD(new Date());
                    vipEndDate = DateUtils.getAfterDate(Integer.parseInt(vipDate));
                }
            }

            // A new VipUserData row is inserted on every branch; only the expired branch deletes
            // the earlier row first.
            VipUserData saveVipUserData = new VipUserData();
            saveVipUserData.setId(PrimaryIdUtils.getId().toString());
            saveVipUserData.setUserId(userId);
            saveVipUserData.setVipGoodsId(vipGoodsId);
            saveVipUserData.setVipStartDate(vipStartDate);
            saveVipUserData.setVipEndDate(vipEndDate);
            saveVipUserData.setCreateTime(LocalDateTime.now());
            saveVipUserData.setUpdateTime(LocalDateTime.now());
            vipGoodsService.saveVipUserData(saveVipUserData);

            // Measured from the stored start date to the new end date, not from today, so after a
            // renewal it spans the whole kept period.
            Long vipResidueDate = DateUtils.getDifferenceTime(DateUtils.toDateYMDHMS(vipStartDate), DateUtils.toDateYMDHMS(vipEndDate));
            SysUser sysUser = sysUserMapper.selectOne(userId);
            sysUser.setIsVip(true);
            sysUser.setVipResidueDate(vipResidueDate);
            sysUser.setVipEndDate(vipEndDate);
            sysUser.setUpdateTime(new Date());
            sysUserMapper.update(sysUser);

            // 2已支付
            vipOrderData.setStatus("2");
            vipOrderData.setUpdateTime(LocalDateTime.now());
            vipGoodsService.updateVipOrderData(vipOrderData);

            logger.info("VIP支付成功处理完成，用户ID：{}，订单号：{}，VIP结束时间：{}", userId, outTradeNo, vipEndDate);
            return sysUser;
        } else {
            // The order stays "1", so the client can call again once the payment completes.
            throw new RuntimeException("订单支付失败");
        }
    }

    @Override
    public Transaction queryOrderByOutTradeNo(String outTradeNo) {
        // Defaults to the APP merchant config; only the two-argument form can query mini-program
        // orders.
        return queryOrderByOutTradeNo(outTradeNo, "app");
    }

    /**
     * 根据商户订单号查询订单信息
     *
     * @param outTradeNo 商户订单号
     * @param payType      支付类型（miniprogram使用小程序配置，其他使用APP配置）
     * @return 订单信息
     */
    public Transaction queryOrderByOutTradeNo(String outTradeNo, String payType) {
        Config config;
        // Exact match on "miniprogram"; any other value, including null, uses the APP config and
        // v3Key.
        if ("miniprogram".equals(payType)) {
            // 小程序配置
            config = new RSAAutoCertificateConfig.Builder()
                    .merchantId(wxPayMiniprogramConfig.getMchID())
                    .privateKeyFromPath(wxPayMiniprogramConfig.getCertPath())
                    .merchantSerialNumber(wxPayMiniprogramConfig.getMerchantSerialNumber())
                    .apiV3Key(wxPayMiniprogramConfig.getV3Key())
                    .build();
        } else {
            // APP配置（默认）
            config = new RSAAutoCertificateConfig.Builder()
                    .merchantId(wxPayAppConfig.getMchID())
                    .privateKeyFromPath(wxPayAppConfig.getCertPath())
                    .merchantSerialNumber(wxPayAppConfig.getMerchantSerialNumber())
                    .apiV3Key(v3Key)
                    .build();
        }
        // JsapiService runs the query for both payment types; the merchant identity comes only
        // from the chosen config.
        JsapiService service = new JsapiService.Builder().config(config).build();
        QueryOrderByOutTradeNoRequest queryOrderByOutTradeNoRequest = new QueryOrderByOutTradeNoRequest();
        queryOrderByOutTradeNoRequest.setOutTradeNo(outTradeNo);
        // The mchid follows the same choice as the config, so the query goes to the merchant that
        // created the order.
        queryOrderByOutTradeNoRequest.setMchid("miniprogram".equals(payType) ?
                wxPayMiniprogramConfig.getMchID() : wxPayAppConfig.getMchID());
        Transaction transaction = service.queryOrderByOutTradeNo(queryOrderByOutTradeNoRequest);
        Transaction.TradeStateEnum tradeState = transaction.getTradeState();
        logger.info("{}支付订单查询结果 - 订单号：{}，状态：{}", payType, outTradeNo, tradeState.name());
        // Logs only; the transaction is returned whatever its state, and callers decide what a
        // non-SUCCESS state means.
        if ("SUCCESS".equals(tradeState.name())) {
            logger.info("支付成功:{}", transaction);
        }
        return transaction;
    }

    /**
     * 微信小程序JSAPI下单
     * 使用JSAPI（小程序）支付提交接口，用于小程序下单
     * 
     * @param vipGoodsId 商品ID
     * @param openid 用户微信小程序openid
     * @return 小程序支付参数
     */
    @Override
    public Object miniprogramUnifiedOrder(String vipGoodsId, String openid) {
        logger.info("小程序支付基础信息:{}", wxPayMiniprogramConfig);
        logger.info("用户openid:{}", openid);
        
        VipGoodsData data = vipGoodsService.getById(vipGoodsId);
        if (Objects.isNull(data)) {
            throw new RuntimeException("VIP商品不存在");
        }
        
        // JSAPI payment requires the payer's openid, so a blank one is rejected before any WeChat
        // call.
        if (StringUtils.isBlank(openid)) {
            throw new RuntimeException("用户openid不能为空");
        }
        
        // Everything after validation is wrapped; any failure, including the order insert,
        // surfaces as a RuntimeException with the cause's message.
        try {
            // 配置小程序支付
            Config config = new RSAAutoCertificateConfig.Builder()
                    .merchantId(wxPayMiniprogramConfig.getMchID())
                    .privateKeyFromPath(wxPayMiniprogramConfig.getCertPath())
                    .merchantSerialNumber(wxPayMiniprogramConfig.getMerchantSerialNumber())
                    .apiV3Key(wxPayMiniprogramConfig.getV3Key())
                    .build();
            
            JsapiService service = new JsapiService.Builder().config(config).build();
            
            // 商户下单
            String orderNo = PrimaryIdUtils.getId().toString();
            // Fully qualified because the APP PrepayRequest and Amount of the same names are
            // imported at the top.
            com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest request = 
                new com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest();
            
            com.wechat.pay.java.service.payments.jsapi.model.Amount amount = 
                new com.wechat.pay.java.service.payments.jsapi.model.Amount();
            String money = data.getVipMoney();
            // Yuan to fen with rounding, e.g. "0.29" gives 29.
            int orderAmount = (int) Math.round(Double.parseDouble(money) * 100);
            amount.setTotal(orderAmount);
            request.setAmount(amount);

            // 小程序AppID
            request.setAppid(wxPayMiniprogramConfig.getAppID());
            request.setMchid(wxPayMiniprogramConfig.getMchID());
            request.setDescription(data.getName());
            request.setNotifyUrl(wxPayMiniprogramConfig.getPayNotifyUrl());
            request.setOutTradeNo(orderNo);
            
            // 支付者信息
            Payer payer = new Payer();
            // The openid must belong to the mini-program AppID set above, since the same request
            // pairs them.
            payer.setOpenid(openid);
            request.setPayer(payer);
            
            // 调用JSAPI下单
            com.wechat.pay.java.service.payments.jsapi.model.PrepayResponse response = service.prepay(request);
            logger.info("调用微信小程序下单返回的信息是:{}", response);
            String prepayId = response.getPrepayId();
            
            // 构建小程序支付参数
            MiniprogramPayData payData = new MiniprogramPayData();

            long timestamp = System.currentTimeMillis() / 1000;
            String timeStamp = String.valueOf(timestamp);
            String nonceStr = UUID.randomUUID().toString().replaceAll("-", "");
            // The value the mini-program's payment call takes as its package; it is also part of
            // the signed string.
            String packageParam = "prepay_id=" + prepayId;

            // 生成签名: appId\ntimeStamp\nnonceStr\npackage\n
            String signStr = wxPayMiniprogramConfig.getAppID() + "\n"
                    + timeStamp + "\n"
                    + nonceStr + "\n"
                    + packageParam + "\n";
            
            // RSA signature with the mini-program merchant key over appId, timeStamp, nonceStr and
            // package, each line ending in a newline; the mini-program sends these exact values
            // back.
            SignatureResult signatureResult = config.createSigner().sign(signStr);
            String paySign = signatureResult.getSign();
            
            payData.setTimeStamp(timeStamp);
            payData.setNonceStr(nonceStr);
            // package_ and packageParam carry the same value.
            payData.setPackage_(packageParam);
            payData.setPackageParam(packageParam);
            payData.setSignType("MD5");
            payData.setPaySign(paySign);
            payData.setOut_trade_no(orderNo);
            payData.setPrepay_id(prepayId);
            payData.setDescription(data.getName());
            payData.setTotal(orderAmount);
            // The full prepay response is kept alongside the derived fields.
            payData.setRawData(response);
            
            logger.info("小程序支付参数:{}", payData);
            
            // 根据openid查询用户ID（可选）
            String userId = null;
            // A failed or empty lookup does not stop the order: userId stays null, and only the
            // openid identifies the buyer.
            try {
                SysUser user = sysUserMapper.selectByOpenId(openid);
                if (user != null) {
                    userId = user.getId();
                }
            } catch (Exception e) {
                logger.warn("根据openid查询用户失败: {}", openid, e);
            }
            
            // 创建订单记录
            VipOrderData orderData = new VipOrderData();
            orderData.setId(PrimaryIdUtils.getId().toString());
            orderData.setOutTradeNo(orderNo);
            // 订单状态: 1待支付(生成订单)
            orderData.setStatus("1");
            orderData.setVipGoodsId(vipGoodsId);
            // May be null. miniprogramNotify then marks the order paid without granting VIP, and
            // miniprogramSuccess compares this value with the caller's token user id.
            orderData.setUserId(userId);
            orderData.setOpenid(openid);
            orderData.setCreateTime(LocalDateTime.now());
            orderData.setUpdateTime(LocalDateTime.now());
            // Written only after prepay and signing succeeded, so a failed order leaves no row.
            vipGoodsService.insertVipOrderData(orderData);
            
            return payData;
        } catch (Exception e) {
            logger.error("小程序支付下单失败 - vipGoodsId: {}, openid: {}", vipGoodsId, openid, e);
            String errorMsg = e.getMessage();
            // Some exceptions carry no message; the class name and toString keep the thrown
            // message informative.
            if (errorMsg == null || errorMsg.trim().isEmpty()) {
                errorMsg = e.getClass().getSimpleName() + ": " + e.toString();
            }
            throw new RuntimeException("小程序支付下单失败: " + errorMsg);
        }
    }
    
    /**
     * 微信小程序JSAPI支付回调
     * 
     * @param notifyStr 回调报文
     * @return 响应XML
     */
    @Override
    public String miniprogramNotify(String notifyStr) {
        // Returned whenever parsing fails, the signature is invalid, return_code is not SUCCESS or
        // the order number is blank.
        String xmlBack = "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[报文为空]]></return_msg></xml>";
        try {
            Map<String, String> resultMap = WXPayUtil.xmlToMap(notifyStr);
            // Verifies the v2 XML signature with the mini-program merchant config, not the APP
            // one.
            WXPay wxpayMiniprogram = new WXPay(wxPayMiniprogramConfig);
            boolean verifyFlag = wxpayMiniprogram.isPayResultNotifySignatureValid(resultMap);
            if (verifyFlag) {
                String returnCode = resultMap.get("return_code");
                String outTradeNo = resultMap.get("out_trade_no");
                if ("SUCCESS".equals(returnCode)) {
                    if (StringUtils.isNotBlank(outTradeNo)) {
                        logger.info("小程序支付异步通知成功,订单号:{}", outTradeNo);
                        
                        // 处理业务逻辑：参考success方法的逻辑
                        try {
                            // 1. 查询订单信息
                            VipOrderData vipOrderData = vipGoodsService.getOrderByOutTradeNo(outTradeNo);
                            // Only pending orders are processed. A repeated notification for a
                            // paid order, or one for an unknown order, takes the else branch and
                            // is still acknowledged.
                            if (vipOrderData != null && "1".equals(vipOrderData.getStatus())) {
                                // 2. 从订单中获取商品ID和用户ID
                                String vipGoodsId = vipOrderData.getVipGoodsId();
                                // The notification arrives without a login token, so the owner
                                // recorded when the order was created is used.
                                String userId = vipOrderData.getUserId(); // 从订单中获取用户ID，而不是从token
                                
                                if (StringUtils.isNotBlank(userId)) {
                                    logger.info("开始处理小程序支付异步通知VIP逻辑 - 用户ID: {}, 订单号: {}", userId, outTradeNo);
                                    
                                    // 3. 获取VIP商品信息
                                    VipGoodsData vipGoodsData = vipGoodsService.getById(vipGoodsId);
                                    if (vipGoodsData != null) {
                                        // 4. 执行VIP处理逻辑（与success方法保持一致）
                                        handleVipLogic(userId, vipGoodsId, vipGoodsData, outTradeNo);
                                        logger.info("小程序支付异步通知VIP处理完成 - 用户ID: {}, 订单号: {}", userId, outTradeNo);
                                    } else {
                                        logger.warn("VIP商品不存在 - vipGoodsId: {}, 订单号: {}", vipGoodsId, outTradeNo);
                                    }
                                } else {
                                    logger.warn("订单中缺少用户ID，无法处理VIP逻辑 - 订单号: {}", outTradeNo);
                                }
                                
                                // 5. 更新订单状态为已支付
                                vipOrderData.setStatus("2"); // 2已支付
                                // Reached even when the user id is blank or the goods are missing,
                                // so such orders are marked paid without membership and later
                                // notifications skip them.
                                vipOrderData.setUpdateTime(LocalDateTime.now());
                                vipGoodsService.updateVipOrderData(vipOrderData);
                                logger.info("小程序支付异步通知处理完成，订单号：{}", outTradeNo);
                            } else {
                                logger.info("小程序支付异步通知 - 订单已处理或不存在，订单号：{}", outTradeNo);
                            }
                        } catch (Exception e) {
                            // An exception from handleVipLogic or the update skips the status
                            // change, so the order stays "1", yet SUCCESS is still sent below.
                            logger.error("小程序支付异步通知业务处理失败，订单号：{}", outTradeNo, e);
                            // 业务处理失败不影响返回成功
                        }
                        
                        // Set after the business block, so WeChat gets SUCCESS for any verified
                        // notification with an order number, whatever happened above.
                        xmlBack = "<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>";
                    }
                }
            } else {
                // No SUCCESS is sent, so xmlBack keeps the FAIL message.
                logger.warn("小程序支付异步通知签名验证失败");
            }
        } catch (Exception e) {
            logger.error("小程序支付通知处理失败", e);
        }
        return xmlBack;
    }
    
    /**
     * 小程序支付成功后处理VIP会员逻辑
     * 
     * @param vipGoodsId 商品ID
     * @param outTradeNo 订单号
     * @return VIP用户信息
     */
    @Override
    public SysUser miniprogramSuccess(String vipGoodsId, String outTradeNo) {
        VipGoodsData data = vipGoodsService.getById(vipGoodsId);
        if (Objects.isNull(data)) {
            throw new RuntimeException("VIP商品不存在");
        }
        
        VipOrderData vipOrderData = vipGoodsService.getOrderByOutTradeNo(outTradeNo);
        String userId = TokenUtils.getUserId();
        // 订单须是这件商品、这个用户的
        if (Objects.isNull(vipOrderData) || !vipGoodsId.equals(vipOrderData.getVipGoodsId())
                || !Objects.equals(vipOrderData.getUserId(), userId)) {
            throw new RuntimeException("订单不存在");
        }
        // Rejects orders already marked paid, including ones the notify path finished first, so
        // membership is not extended twice.
        if (!"1".equals(vipOrderData.getStatus())) {
            throw new RuntimeException("订单已处理");
        }
        
        // Must use the mini-program config; the APP merchant would not find an order created under
        // the mini-program merchant id.
        Transaction transaction = queryOrderByOutTradeNo(outTradeNo, "miniprogram");
        Transaction.TradeStateEnum tradeState = transaction.getTradeState();
        logger.info("小程序支付订单查询结果 - 订单号：{}，状态：{}", outTradeNo, tradeState.name());
        if ("SUCCESS".equals(tradeState.name())) {
            logger.info("小程序支付成功:{}", transaction);
            
            VipUserData vipUserData = vipGoodsService.selectByUserId(userId, vipGoodsId);

            String vipStartDate = "";
            String vipEndDate = "";
            String vipDate = data.getVipDate();
            if (Objects.isNull(vipUserData)) {
                // 没有VIP记录，从今天开始计算
                vipStartDate = DateUtils.toStringYMD(new Date());
                vipEndDate = DateUtils.getAfterDate(Integer.parseInt(vipDate));
            } else {
                String vipEndDateStr = vipUserData.getVipEndDate();
                Date oldVipEndDate = DateUtils.toDateYMDHMS(vipEndDateStr);
                Date todayDate = DateUtils.toDateYMDHMS(DateUtils.toStringYMD(new Date()));
                // 小于等于0表示VIP未过期，在原结束日期上续期；大于0表示已过期，重新开始计算
                int compareTo = todayDate.compareTo(oldVipEndDate);
                // Same rule as success(): today on or before the old end extends from that end,
                // otherwise the term restarts today after deleting the old row.
                if (compareTo == 0 || compareTo == -1) {
                    vipEndDate = DateUtils.getDesignDateStr(oldVipEndDate, DateUtils.sdfyyyyMMdd, Integer.parseInt(vipDate));
                    vipStartDate = vipUserData.getVipStartDate();
                } else {
                    vipGoodsService.deleteVipUser(vipUserData.getId());
                    vipStartDate = DateUtils.toStringYMD(new Date());
                    vipEndDate = DateUtils.getAfterDate(Integer.parseInt(vipDate));
                }
            }

            VipUserData saveVipUserData = new VipUserData();
            saveVipUserData.setId(PrimaryIdUtils.getId().toString());
            saveVipUserData.setUserId(userId);
            saveVipUserData.setVipGoodsId(vipGoodsId);
            saveVipUserData.setVipStartDate(vipStartDate);
            saveVipUserData.setVipEndDate(vipEndDate);
            saveVipUserData.setCreateTime(LocalDateTime.now());
            saveVipUserData.setUpdateTime(LocalDateTime.now());
            vipGoodsService.saveVipUserData(saveVipUserData);

            // Spans the stored start to the new end, not today to the end.
            Long vipResidueDate = DateUtils.getDifferenceTime(DateUtils.toDateYMDHMS(vipStartDate), DateUtils.toDateYMDHMS(vipEndDate));
            SysUser sysUser = sysUserMapper.selectOne(userId);
            sysUser.setIsVip(true);
            sysUser.setVipResidueDate(vipResidueDate);
            sysUser.setVipEndDate(vipEndDate);
            sysUser.setUpdateTime(new Date());
            sysUserMapper.update(sysUser);

            // 2已支付
            vipOrderData.setStatus("2");
            vipOrderData.setUpdateTime(LocalDateTime.now());
            vipGoodsService.updateVipOrderData(vipOrderData);

            logger.info("小程序VIP支付成功处理完成，用户ID：{}，订单号：{}，VIP结束时间：{}", userId, outTradeNo, vipEndDate);
            return sysUser;
        } else {
            // The state name is included, e.g. NOTPAY or CLOSED, and the order stays "1".
            throw new RuntimeException("小程序订单支付失败，状态：" + tradeState.name());
        }
    }
    
    /**
     * 处理VIP逻辑（供异步通知使用）
     * 
     * @param userId 用户ID
     * @param vipGoodsId 商品ID
     * @param vipGoodsData VIP商品数据
     * @param outTradeNo 订单号
     */
    private void handleVipLogic(String userId, String vipGoodsId, VipGoodsData vipGoodsData, String outTradeNo) {
        // Repeats the membership calculation from success() for a given user, since the notify
        // path has no token. The difference is that a missing SysUser is only logged here.
        try {
            VipUserData vipUserData = vipGoodsService.selectByUserId(userId, vipGoodsId);

            String vipStartDate = "";
            String vipEndDate = "";
            String vipDate = vipGoodsData.getVipDate();
            
            // No existing record: start today and end vipDate days later, e.g. "30" gives 30 days
            // from today.
            if (Objects.isNull(vipUserData)) {
                // 没有VIP记录，从今天开始计算
                vipStartDate = DateUtils.toStringYMD(new Date());
                vipEndDate = DateUtils.getAfterDate(Integer.parseInt(vipDate));
            } else {
                String vipEndDateStr = vipUserData.getVipEndDate();
                Date oldVipEndDate = DateUtils.toDateYMDHMS(vipEndDateStr);
                Date todayDate = DateUtils.toDateYMDHMS(DateUtils.toStringYMD(new Date()));
                // 小于等于0表示VIP未过期，在原结束日期上续期；大于0表示已过期，重新开始计算
                int compareTo = todayDate.compareTo(oldVipEndDate);
                // On or before the old end date extends from that end date and keeps the old
                // start; otherwise the old row is deleted and the term restarts today.
                if (compareTo == 0 || compareTo == -1) {
                    vipEndDate = DateUtils.getDesignDateStr(oldVipEndDate, DateUtils.sdfyyyyMMdd, Integer.parseInt(vipDate));
                    vipStartDate = vipUserData.getVipStartDate();
                } else {
                    vipGoodsService.deleteVipUser(vipUserData.getId());
                    vipStartDate = DateUtils.toStringYMD(new Date());
                    vipEndDate = DateUtils.getAfterDate(Integer.parseInt(vipDate));
                }
            }

            VipUserData saveVipUserData = new VipUserData();
            saveVipUserData.setId(PrimaryIdUtils.getId().toString());
            saveVipUserData.setUserId(userId);
            saveVipUserData.setVipGoodsId(vipGoodsId);
            saveVipUserData.setVipStartDate(vipStartDate);
            saveVipUserData.setVipEndDate(vipEndDate);
            saveVipUserData.setCreateTime(LocalDateTime.now());
            saveVipUserData.setUpdateTime(LocalDateTime.now());
            // Saved before the user lookup, so a missing user still leaves a membership row.
            vipGoodsService.saveVipUserData(saveVipUserData);

            Long vipResidueDate = DateUtils.getDifferenceTime(DateUtils.toDateYMDHMS(vipStartDate), DateUtils.toDateYMDHMS(vipEndDate));
            SysUser sysUser = sysUserMapper.selectOne(userId);
            // A null user only logs a warning; the membership row above stays, and the caller
            // still marks the order paid.
            if (sysUser != null) {
                sysUser.setIsVip(true);
                sysUser.setVipResidueDate(vipResidueDate);
                sysUser.setVipEndDate(vipEndDate);
                sysUser.setUpdateTime(new Date());
                sysUserMapper.update(sysUser);
                logger.info("VIP处理完成 - 用户ID: {}, 订单号: {}, VIP结束时间: {}", userId, outTradeNo, vipEndDate);
            } else {
                logger.warn("用户不存在，无法更新VIP状态 - 用户ID: {}", userId);
            }
        } catch (Exception e) {
            logger.error("VIP逻辑处理失败 - 用户ID: {}, 订单号: {}", userId, outTradeNo, e);
            // Rethrown after logging so miniprogramNotify's inner catch sees it and skips the
            // status change.
            throw e;
        }
    }


    /**
     * Standalone entry point that prints the current epoch seconds and the result of comparing a
     * parsed date string with today; the service methods do not call it.
     */
    public static void main(String[] args) throws IOException {
        UUID uuid = UUID.randomUUID();
        String replaceAll = uuid.toString().replaceAll("-", "");
        long currentTimeMillis = System.currentTimeMillis();
        currentTimeMillis = currentTimeMillis / 1000;
        System.out.println(currentTimeMillis);

        String vipEndDateStr = "2024-03-3";
        // Parsed with the same date-time parser the service applies to stored end dates, so its
        // output shows how such strings compare.
        Date vipEndDate = DateUtils.toDateYMDHMS(vipEndDateStr);
        Date date = DateUtils.toDateYMDHMS(DateUtils.toStringYMD(new Date()));
        // 结束日期早于今天时为负数
        int compareTo = vipEndDate.compareTo(date);
        System.out.println(compareTo);
    }
}
