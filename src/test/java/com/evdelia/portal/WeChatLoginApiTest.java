/*
 * Covers the three WeChat logins, mini-program, phone number and APP, plus two debug endpoints
 * that show what WeChat answered. The mini-program and phone-number logins find the user by phone
 * and rebind the openid, while the APP login finds the user by an already bound openid. Login
 * tokens begin with Bearer, and a mini-program login leaves a Redis key named by the user id.
 */
package com.evdelia.portal;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The WeChat stand-in derives the openid from the code and answers a phone code as that phone. */
class WeChatLoginApiTest extends ApiTestSupport {

    @Test
    void miniProgramLoginRegistersANewPhoneAndBindsTheOpenIdOfAKnownOne() {
        String phone = randomPhone();
        String code = randomName("code");
        // The phone itself goes in as phoneCode; the first login with an unseen phone creates the
        // user, who starts as VIP.
        JSONObject created = ok(get("/loginByWxMini", null, "code", code, "phoneCode", phone));
        assertTrue(created.getBooleanValue("newUser"));
        assertTrue(created.getBooleanValue("isVip"));
        assertEquals(phone, created.getString("phone"));
        assertTrue(created.getString("token").startsWith("Bearer "));
        assertTrue(redis.hasKey(created.getString("id")));

        // The same code gives the same openid, so a repeat login finds the user and is not new.
        JSONObject again = ok(get("/loginByWxMini", null, "code", code, "phoneCode", phone));
        assertFalse(again.getBooleanValue("newUser"));
        assertEquals(created.getString("openId"), again.getString("openId"));

        // A different login code yields a different openid; the phone still finds the same user,
        // and the new openid replaces the stored one in sys_user.
        JSONObject other = ok(get("/loginByWxPhoneNumber", null, "phoneCode", phone, "loginCode", randomName("code")));
        assertEquals(created.getString("id"), other.getString("id"));
        assertNotEquals(created.getString("openId"), other.getString("openId"));
        assertEquals(other.getString("openId"), jdbc.queryForObject("SELECT open_id FROM sys_user WHERE id = ?", String.class, other.getString("id")));

        // Each layer prefixes its own text, so the answer nests the mini-program, phone-number and
        // WeChat error messages.
        refused(get("/loginByWxMini", null, "code", code, "phoneCode", "not-a-phone"),
                "小程序微信登录失败: 获取微信手机号失败: 获取手机号失败: invalid code");
    }

    @Test
    void phoneNumberLoginRegistersANewPhoneAndRefusesABadPhoneCode() {
        String phone = randomPhone();
        JSONObject created = ok(get("/loginByWxPhoneNumber", null, "phoneCode", phone, "loginCode", randomName("code")));
        assertTrue(created.getBooleanValue("newUser"));
        assertEquals(phone, created.getString("phone"));
        refused(get("/loginByWxPhoneNumber", null, "phoneCode", "12", "loginCode", "c"),
                "微信手机号登录失败: 获取微信手机号失败: 获取手机号失败: invalid code");
    }

    @Test
    void appLoginFindsTheUserByOpenIdAndStoresItsProfile() {
        String code = randomName("code");
        // With no user bound to this code's openid the call is not refused: code is 0 and there is
        // no data.
        JSONObject probe = get("/loginByWxApp", null, "code", code);
        assertEquals(0L, probe.getLongValue("code"));
        assertNull(probe.get("data"));

        JSONObject user = newUser("pw1");
        // The openid is read through the service's own utility, so the one bound here is the one
        // the next login looks up.
        String appOpenId = appOpenId(code);
        ok(post("/user/changeOpenId", user.getString("token"), new JSONObject().fluentPut("id", user.getString("id")).fluentPut("newOpenId", appOpenId)));

        // The profile sent with the login is written to the user: nickName to nickname and
        // avatarUrl to logo_path.
        JSONObject loggedIn = ok(get("/loginByWxApp", null, "code", code, "avatarUrl", "https://img.example/a.png", "nickName", "微信名"));
        assertEquals(user.getString("id"), loggedIn.getString("id"));
        assertTrue(loggedIn.getString("token").startsWith("Bearer "));
        assertEquals("微信名", jdbc.queryForObject("SELECT nickname FROM sys_user WHERE id = ?", String.class, user.getString("id")));
        assertEquals("https://img.example/a.png", jdbc.queryForObject("SELECT logo_path FROM sys_user WHERE id = ?", String.class, user.getString("id")));

        // An empty code is passed on to WeChat, and its error comes back wrapped in two prefixes.
        refused(get("/loginByWxApp", null, "code", ""), "APP微信登录失败: 获取APP微信openId失败: 微信接口返回错误: invalid code");
    }

    @Test
    void debugEndpointsAnswerWhatWeChatReturned() {
        JSONObject debug = ok(get("/debugWxPhoneCode", null, "code", "c1"));
        // The access token is masked entirely, while the phone lookup result is returned as WeChat
        // gave it.
        assertEquals("***", debug.getString("access_token"));
        assertEquals(40029, debug.getJSONObject("phone_result").getIntValue("errcode"));

        JSONObject config = ok(get("/debugWxAppConfig", null));
        assertEquals("wxopenapp0000001", config.getString("appId"));
        // The app secret is masked except its last four characters; the app id is shown in full.
        assertEquals("***0001", config.getString("appSecret"));
        assertEquals(7200, config.getJSONObject("test_result").getIntValue("expires_in"));
        assertEquals("***", config.getJSONObject("test_result").getString("access_token"));
    }

    /** The openid that WeChat's OAuth gives the APP for this code, read through the service's own utility. */
    static String appOpenId(String code) {
        // The app id is the one /debugWxAppConfig reports for the service.
        return com.evdelia.portal.util.WxPhoneNumberUtils.getOpenIdByCode("wxopenapp0000001", "appsecret00000000000000000000001", code)
                .getString("openid");
    }
}
