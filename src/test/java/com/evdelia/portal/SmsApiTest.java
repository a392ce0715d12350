/*
 * Drives the SMS-code flows end to end: sending a code, logging in or registering by phone,
 * binding a phone, resetting a password and deleting an account. Each test reads the code the
 * service stored in Redis under the phone number and sends it back, then checks the outcome in the
 * database or Redis. Where a flow must refuse, the wrong code 0000 is tried first. The send test
 * also reads the SMS log to confirm what reached the provider.
 */
package com.evdelia.portal;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmsApiTest extends ApiTestSupport {

    /** Asks the service to send a code and reads it where the service keeps it. */
    String sendCode(String phone) {
        ok(get("/sendSms", null, "phone", phone));
        // The Redis key is the phone itself and the value the code, so codes for different phones
        // never clash.
        return redis.opsForValue().get(phone);
    }

    @Test
    void sendSmsReachesTheStandInAndRedisAndRefusesAMalformedPhone() throws Exception {
        String phone = randomPhone();
        String code = sendCode(phone);
        // Codes are four digits and live for more than 200 seconds.
        assertTrue(code.matches("\\d{4}"), code);
        assertTrue(redis.getExpire(phone) > 200);
        String log = new String(Files.readAllBytes(Paths.get("target/stubs/aliyun.log")), "UTF-8");
        // Sign name and template come from AliyunConfig; the param is the JSON that AliyunSMSUtil
        // builds.
        assertTrue(log.contains("SMS phone=" + phone + " signName=影视会员 template=SMS_000000001 param={\"code\":\"" + code + "\"}"));

        refused(get("/sendSms", null, "phone", "1234567"), "手机号格式不正确");
    }

    @Test
    void loginBySmsRegistersAnUnknownPhoneAndBindsTheOpenIdOfAKnownOne() {
        String phone = randomPhone();
        // A wrong code must be refused before any account is created.
        refused(get("/loginBySms", null, "phone", phone, "checkCode", "0000"), "验证码错误");
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM sys_user WHERE phone = ?", Integer.class, phone));
        JSONObject created = ok(get("/loginBySms", null, "phone", phone, "checkCode", sendCode(phone)));
        assertTrue(created.getBooleanValue("newUser"));
        // Accounts created by phone start as VIP.
        assertTrue(created.getBooleanValue("isVip"));
        assertEquals("用户" + phone, created.getString("accountName"));
        assertNotNull(created.getString("token"));
        // A used code is removed, so it cannot log in twice.
        assertFalse(redis.hasKey(phone));

        // For a known phone, an openId is bound to the same account.
        JSONObject known = ok(get("/loginBySms", null, "phone", phone, "checkCode", sendCode(phone), "openId", "openid-sms"));
        assertFalse(known.getBooleanValue("newUser"));
        assertEquals(created.getString("id"), known.getString("id"));
        assertEquals("openid-sms", jdbc.queryForObject("SELECT open_id FROM sys_user WHERE id = ?", String.class, known.getString("id")));

        sendCode(phone);
        // A wrong code leaves the earlier openId in place.
        refused(get("/loginBySms", null, "phone", phone, "checkCode", "0000", "openId", "openid-other"), "验证码错误");
        assertEquals("openid-sms", jdbc.queryForObject("SELECT open_id FROM sys_user WHERE id = ?", String.class, known.getString("id")));

        // Shares the last eight digits with phone; the generated account names must still differ.
        String sameLastFour = "137" + phone.substring(3);
        JSONObject twin = ok(get("/loginBySms", null, "phone", sameLastFour, "checkCode", sendCode(sameLastFour)));
        assertNotEquals(created.getString("accountName"), twin.getString("accountName"));
    }

    @Test
    void bindPhoneNeedsTheCodeAndAFreePhone() {
        JSONObject user = newUser("pw1");
        String phone = randomPhone();
        sendCode(phone);
        refused(get("/bindPhone", null, "id", user.getString("id"), "phone", phone, "checkCode", "0000"), "验证码错误");
        JSONObject bound = ok(get("/bindPhone", null, "id", user.getString("id"), "phone", phone, "checkCode", redis.opsForValue().get(phone)));
        assertEquals(phone, bound.getString("phone"));
        // A second account cannot take a phone that another account holds, even with a valid code.
        refused(get("/bindPhone", null, "id", newUser("pw1").getString("id"), "phone", phone, "checkCode", sendCode(phone)), "手机号码已绑定");
    }

    @Test
    void forgottenPasswordIsResetWithTheCodeThatWasSent() {
        JSONObject user = newUser("old");
        String phone = randomPhone();
        ok(get("/bindPhone", null, "id", user.getString("id"), "phone", phone, "checkCode", sendCode(phone)));

        // forgotPassword sends its own code, kept in Redis like those from /sendSms.
        ok(get("/forgotPassword", null, "phone", phone));
        String code = redis.opsForValue().get(phone);
        assertNotNull(code, "the code that forgotPassword sends is kept for forgotPasswordByPhone");
        ok(get("/forgotPasswordByPhone", null, "phone", phone, "password", "reset1", "checkCode", code));
        ok(get("/login", null, "accountName", user.getString("accountName"), "password", "reset1"));
        refused(get("/forgotPassword", null, "phone", randomPhone()), "用户不存在");
    }

    @Test
    void addByNamePassRegistersWithTheCodeAndRefusesDuplicates() {
        String phone = randomPhone();
        String name = randomName("np");
        JSONObject request = new JSONObject().fluentPut("accountName", name).fluentPut("password", "pw9")
                .fluentPut("phone", phone).fluentPut("checkCode", "0000");
        sendCode(phone);
        refused(post("/user/addByNamePass", null, request), "验证码错误");
        // fluentPut changes request in place, so the later calls reuse the correct code and the
        // same name.
        JSONObject user = ok(post("/user/addByNamePass", null, request.fluentPut("checkCode", redis.opsForValue().get(phone))));
        assertTrue(user.getString("token").startsWith("Bearer "));
        assertTrue(user.getBooleanValue("isVip"));
        ok(get("/login", null, "accountName", name, "password", "pw9"));

        // Same name again is refused by the name check.
        refused(post("/user/addByNamePass", null, request), "用户名已经存在");
        // A new name with the same phone is refused by the phone check.
        refused(post("/user/addByNamePass", null, request.fluentPut("accountName", randomName("np"))), "手机号已存在");
    }

    @Test
    void deleteNeedsTheCodeSentToTheUsersPhone() {
        JSONObject user = newUser("pw1");
        String phone = randomPhone();
        ok(get("/bindPhone", null, "id", user.getString("id"), "phone", phone, "checkCode", sendCode(phone)));
        // Sends a fresh code, which replaces the binding code stored for this phone.
        JSONObject request = new JSONObject().fluentPut("id", user.getString("id")).fluentPut("checkCode", sendCode(phone));
        refused(post("/user/delete", user.getString("token"), new JSONObject().fluentPut("id", user.getString("id")).fluentPut("checkCode", "0000")), "验证码错误");
        ok(post("/user/delete", user.getString("token"), request));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM sys_user WHERE id = ?", Integer.class, user.getString("id")));
    }

    @Test
    void signNameCheckAnswersTheConfiguredSignName() {
        // Uses raw send because this endpoint answers plain text, not the JSON envelope.
        String answer = send("GET", "/test/signName", newUser("pw1").getString("token"), null, java.net.http.HttpRequest.BodyPublishers.noBody());
        assertEquals("原始signName: 影视会员, 处理后的signName: 影视会员", answer);
    }
}
