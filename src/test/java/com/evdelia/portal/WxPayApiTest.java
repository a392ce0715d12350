/*
 * Places VIP orders through the /wxpay endpoints and checks the signed payment data, the rows in
 * vip_order and the VIP time granted once a payment notification arrives. Before each test a new
 * user creates goods priced 12.5 with a 30-day term, and that user's token and the goods id drive
 * most calls. miniprogramOrder binds a random openid to a second user and orders for that openid;
 * notifyWith then plays WeChat's payment callback for the order number, signed with a chosen key.
 * Order status is read straight from the table: 1 after ordering, 2 once a correctly signed
 * mini-program notification is accepted.
 */
package com.evdelia.portal;

import com.alibaba.fastjson.JSONObject;
import com.evdelia.portal.util.DateUtils;
import com.github.wxpay.sdk.WXPayConstants;
import com.github.wxpay.sdk.WXPayUtil;

import java.io.FileInputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Pays through the WeChat Pay stand-in, which answers every order as unpaid. */
class WxPayApiTest extends ApiTestSupport {

    /**
     * Merchant API key for v2 signatures: it checks the signMD5 and signSHA256 fields and signs
     * the notifications the service must accept.
     */
    static final String KEY = "appkey0000000000000000000000001";

    /**
     * Set again before every test; JUnit makes a new instance per test method, so values never
     * carry over.
     */
    String token;
    String goodsId;

    @BeforeEach
    void goods() {
        token = newUser("pw1").getString("token");
        JSONObject goods = ok(post("/vip/add", token, VipGoodsApiTest.goods(randomName("季卡")).fluentPut("vipMoney", "12.5")));
        goodsId = goods.getString("id");
    }

    /**
     * Reads the stored status column rather than what an endpoint reports.
     */
    String orderStatus(String outTradeNo) {
        return jdbc.queryForObject("SELECT status FROM vip_order WHERE out_trade_no = ?", String.class, outTradeNo);
    }

    /** A user with an openid, and a mini-program order of that user: user id, order number, prepay id, user token. */
    String[] miniprogramOrder() {
        JSONObject user = newUser("pw1");
        String openId = randomName("openid-");
        // The openid is bound and the order placed with the goods owner's token, yet the order row
        // belongs to the user found by that openid.
        ok(post("/user/changeOpenId", token, new JSONObject().fluentPut("id", user.getString("id")).fluentPut("newOpenId", openId)));
        JSONObject payData = ok(postParams("/wxpay/miniprogramUnifiedOrder", token, "vipGoodsId", goodsId, "openid", openId));
        return new String[] {user.getString("id"), payData.getString("out_trade_no"), payData.getString("prepay_id"), user.getString("token")};
    }

    String notifyWith(String path, String outTradeNo, String key) throws Exception {
        // Fields of a v2 payment result notification; generateSignedXml adds a sign over all of
        // them with the given key, so a wrong key yields a sign the service must reject.
        Map<String, String> data = new HashMap<>();
        data.put("appid", "wxminiapp0000001");
        data.put("mch_id", "1900000001");
        data.put("nonce_str", WXPayUtil.generateNonceStr());
        data.put("return_code", "SUCCESS");
        data.put("result_code", "SUCCESS");
        data.put("out_trade_no", outTradeNo);
        // nanoTime keeps each transaction id distinct between notifications.
        data.put("transaction_id", "4200" + System.nanoTime());
        // 1250 matches the 12.5 price, since the v2 fee field counts in fen.
        data.put("total_fee", "1250");
        // The raw XML reply is returned so callers can look for SUCCESS or FAIL.
        return send("POST", path, null, "text/xml", HttpRequest.BodyPublishers.ofString(WXPayUtil.generateSignedXml(data, key)));
    }

    @Test
    void appOrderV2AnswersSignedPrepayDataAndSavesAnUnpaidOrder() throws Exception {
        JSONObject answer = postParams("/wxpay/unifiedOrder", token, "vipGoodsId", goodsId);
        // The whole answer is the assertion message, so a failure shows why no order was placed.
        assertEquals(0, answer.getIntValue("code"), answer.toJSONString());
        JSONObject data = answer.getJSONObject("data");
        assertTrue(data.getString("prepayid").startsWith("wx"));
        Map<String, String> signed = new HashMap<>();
        // generateSignature skips the sign field and blank values, sorts the rest by name and
        // appends the key, so having sign in the map does not change the result.
        for (String name : new String[] {"appid", "partnerid", "prepayid", "noncestr", "timestamp", "package", "sign", "out_trade_no"}) {
            signed.put(name, data.getString(name));
        }
        assertEquals(WXPayUtil.generateSignature(signed, KEY, WXPayConstants.SignType.MD5), data.getString("signMD5"));
        assertEquals(WXPayUtil.generateSignature(signed, KEY, WXPayConstants.SignType.HMACSHA256), data.getString("signSHA256"));
        // The order row is saved before any payment, with status 1.
        assertEquals("1", orderStatus(data.getString("out_trade_no")));

        JSONObject unknown = postParams("/wxpay/unifiedOrder", token, "vipGoodsId", "no-such-goods");
        // Unknown goods give only the generic unified-order failure message.
        assertEquals("微信支付统一下单失败", unknown.getString("msg"));
    }

    @Test
    void appOrderV3AnswersAPrepayIdSignedWithTheMerchantKey() throws Exception {
        JSONObject data = ok(postParams("/wxpay/unifiedOrder2", token, "vipGoodsId", goodsId));
        // The v3 APP signing string is app id, timestamp, nonce and prepay_id=..., each followed
        // by a newline; another order or a missing final newline would not verify.
        String message = "wxopenapp0000001\n" + data.getString("timestamp") + "\n" + data.getString("noncestr") + "\nprepay_id="
                + data.getString("prepayid") + "\n";
        Signature verifier = Signature.getInstance("SHA256withRSA");
        try (FileInputStream cert = new FileInputStream("target/stubs/apiclient_cert.pem")) {
            // The certificate's public key must match the merchant private key the service signs
            // with, or verify returns false.
            verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(cert));
        }
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(data.getString("sign"))));
        assertEquals("1", orderStatus(data.getString("out_trade_no")));
        // The order is unpaid, so confirming it through /wxpay/success is refused.
        refused(get("/wxpay/success", token, "vipGoodsId", goodsId, "outTradeNo", data.getString("out_trade_no")), "订单支付失败");
    }

    @Test
    void miniprogramOrderKeepsTheUserFoundByOpenIdAndNeedsAnOpenId() {
        String[] order = miniprogramOrder();
        assertTrue(order[2].startsWith("wx"));
        assertEquals(order[0], jdbc.queryForObject("SELECT user_id FROM vip_order WHERE out_trade_no = ?", String.class, order[1]));
        // An empty openid is refused with the openid-required message.
        refused(postParams("/wxpay/miniprogramUnifiedOrder", token, "vipGoodsId", goodsId, "openid", ""), "用户openid不能为空");
    }

    @Test
    void unpaidOrdersAreNotConfirmedAndQueryAnswersNotPay() {
        String[] order = miniprogramOrder();
        // The query reports NOTPAY for this new order.
        JSONObject transaction = ok(get("/wxpay/queryOrder", token, "outTradeNo", order[1]));
        assertEquals("NOTPAY", transaction.getString("tradeState"));
        // With the ordering user's token and the right goods, both confirm endpoints refuse
        // because the order is unpaid; the mini-program one names the state.
        refused(get("/wxpay/success", order[3], "vipGoodsId", goodsId, "outTradeNo", order[1]), "订单支付失败");
        refused(get("/wxpay/miniprogramSuccess", order[3], "vipGoodsId", goodsId, "outTradeNo", order[1]), "小程序订单支付失败，状态：NOTPAY");
        String dearer = ApiTestSupport.<JSONObject>ok(post("/vip/add", token, VipGoodsApiTest.goods(randomName("年卡")).fluentPut("vipMoney", "99"))).getString("id");
        // Other goods here, the goods owner's token below or an unknown number all give
        // order-not-found, so an order is found only by its number, goods and owner together.
        refused(get("/wxpay/success", order[3], "vipGoodsId", dearer, "outTradeNo", order[1]), "订单不存在");
        refused(get("/wxpay/miniprogramSuccess", order[3], "vipGoodsId", dearer, "outTradeNo", order[1]), "订单不存在");
        refused(get("/wxpay/success", token, "vipGoodsId", goodsId, "outTradeNo", order[1]), "订单不存在");
        refused(get("/wxpay/miniprogramSuccess", token, "vipGoodsId", goodsId, "outTradeNo", order[1]), "订单不存在");
        refused(get("/wxpay/success", token, "vipGoodsId", goodsId, "outTradeNo", "no-such-order"), "订单不存在");
        refused(get("/wxpay/miniprogramSuccess", token, "vipGoodsId", goodsId, "outTradeNo", "no-such-order"), "订单不存在");
        // None of these refusals changes the stored status.
        assertEquals("1", orderStatus(order[1]));
    }

    @Test
    void refundOfAnUnpaidOrderIsRefusedByWeChatAndBadInputBeforeAnyCall() {
        String outTradeNo = miniprogramOrder()[1];
        // Refunding an unpaid order answers code 500 with the not-paid message.
        JSONObject refused = postParams("/wxpay/refund", token, "outTradeNo", outTradeNo, "refundAmount", "12.5", "refundReason", "不想要了");
        assertEquals(500, refused.getIntValue("code"));
        assertEquals("订单未支付，不能退款", refused.getString("msg"));
        // An empty order number, a zero amount and an unknown order are each refused with their
        // own message.
        assertEquals("订单编号不能为空", postParams("/wxpay/refund", token, "outTradeNo", "", "refundAmount", "1").getString("msg"));
        assertEquals("退款金额必须大于0", postParams("/wxpay/refund", token, "outTradeNo", outTradeNo, "refundAmount", "0").getString("msg"));
        assertEquals("订单不存在", postParams("/wxpay/refund", token, "outTradeNo", "no-such-order", "refundAmount", "1").getString("msg"));
    }

    @Test
    void signedNotificationsAreAcceptedAndTheMiniprogramOneGrantsVip() throws Exception {
        String[] order = miniprogramOrder();
        // A notification signed with the wrong key answers FAIL and leaves the order at status 1.
        assertTrue(notifyWith("/wxpay/miniprogramNotify", order[1], "wrong-key").contains("FAIL"));
        assertEquals("1", orderStatus(order[1]));
        // /wxpay/notify takes the same signed XML and answers SUCCESS only with the right key.
        assertTrue(notifyWith("/wxpay/notify", order[1], KEY).contains("<![CDATA[SUCCESS]]>"));
        assertTrue(notifyWith("/wxpay/notify", order[1], "wrong-key").contains("FAIL"));

        // The correctly signed mini-program notification marks the order 2 and makes the user VIP
        // until 30 days after today, the goods' vipDate.
        assertTrue(notifyWith("/wxpay/miniprogramNotify", order[1], KEY).contains("<![CDATA[SUCCESS]]>"));
        assertEquals("2", orderStatus(order[1]));
        JSONObject user = ok(get("/user/get", token, "id", order[0]));
        assertTrue(user.getBooleanValue("isVip"));
        assertEquals(DateUtils.getAfterDate(30), user.getString("vipEndDate"));
        // A confirm after the notification is refused as already handled.
        refused(get("/wxpay/miniprogramSuccess", order[3], "vipGoodsId", goodsId, "outTradeNo", order[1]), "订单已处理");
    }

    @Test
    void everyPaidRenewalExtendsTheEndDate() throws Exception {
        String userId = miniprogramOrder()[0];
        String openId = jdbc.queryForObject("SELECT open_id FROM sys_user WHERE id = ?", String.class, userId);
        // Three paid orders in a row: after renewal n the end date must be 30 times n days after
        // today, so 90 days after the third.
        for (int renewal = 1; renewal <= 3; renewal++) {
            JSONObject payData = ok(postParams("/wxpay/miniprogramUnifiedOrder", token, "vipGoodsId", goodsId, "openid", openId));
            notifyWith("/wxpay/miniprogramNotify", payData.getString("out_trade_no"), KEY);
            assertEquals("2", orderStatus(payData.getString("out_trade_no")));
            // vip_end_date is read as text and reparsed so only year, month and day are compared.
            String endDate = jdbc.queryForObject("SELECT vip_end_date FROM sys_user WHERE id = ?", String.class, userId);
            assertEquals(DateUtils.getDesignDateStr(null, "yyyy-MM-dd", 30 * renewal), DateUtils.toStringYMD(DateUtils.toDateYMDHMS(endDate)));
        }
    }
}
