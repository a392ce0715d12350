/*
 * Drives the user endpoints over HTTP and checks the results both in the API answers and directly
 * in the sys_user table through jdbc. Each test makes its own fresh users with newUser and random
 * names, so tests share no rows and can run in any order. Requests are fastjson objects built with
 * fluentPut, which changes and returns the same object, so later steps often reuse one request
 * after changing a single field.
 */
package com.evdelia.portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evdelia.portal.util.DateUtils;

import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserApiTest extends ApiTestSupport {

    @Test
    void addRegistersWithADayOfVipAndRefusesADuplicateOrLongNames() {
        JSONObject user = newUser("pw1");
        JSONObject stored = ok(get("/user/get", user.getString("token"), "id", user.getString("id")));
        assertTrue(stored.getBooleanValue("isVip"));
        // A fresh registration reads back as VIP with one day left, and its type is the string 2.
        assertEquals(1L, stored.getLongValue("vipResidueDate"));
        assertEquals("2", stored.getString("type"));

        JSONObject same = new JSONObject().fluentPut("accountName", user.getString("accountName")).fluentPut("nickname", "x");
        // The account name already exists and nickname x is short, so only the duplicate-name rule
        // can fail here.
        refused(post("/user/add", null, same), "用户名已经存在");
        // fluentPut changes same in place: a new random name with a seven-character nickname shows
        // that six is the limit.
        refused(post("/user/add", null, same.fluentPut("accountName", randomName("n")).fluentPut("nickname", "七个字的昵称啊")), "昵称不能超过6个字");
        // The nickname goes back to x, and the account name has twelve characters, one past the
        // eleven allowed.
        refused(post("/user/add", null, same.fluentPut("accountName", "a23456789012").fluentPut("nickname", "x")), "用户名不能超过11个字");
        // A request with no nickname at all must not answer code 0; only the failing code is
        // checked, not the message.
        assertNotEquals(0L, post("/user/add", null, new JSONObject().fluentPut("accountName", randomName("n"))).getLongValue("code"));
    }

    @Test
    void vipEndsWithItsEndDateAndDaysAreCountedInTheLocalZone() {
        JSONObject user = newUser("pw1");
        // Setting vip_end_date to the day before today, straight in the table, must make the user
        // read back as not VIP.
        jdbc.update("UPDATE sys_user SET vip_end_date = ? WHERE id = ?", DateUtils.getAfterDate(-1), user.getString("id"));
        // The explicit type witness is needed because ok's generic result cannot be inferred when
        // a method is called on it directly.
        assertFalse(ApiTestSupport.<JSONObject>ok(get("/user/get", user.getString("token"), "id", user.getString("id"))).getBooleanValue("isVip"));

        // The JVM default zone is global, so it is saved here and restored in finally; without
        // that, later tests would parse and format dates in Shanghai time.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            Date tenOClock = new Date(DateUtils.toDateYMDHMS("2026-12-18").getTime() + 10 * 3600_000L);
            // From ten in the morning of one day to midnight two days later is 38 hours, which
            // floors to 1 as whole days; the expected 2 means the difference is counted in
            // calendar dates of the default zone.
            assertEquals(2L, DateUtils.getDifferenceTime(tenOClock, DateUtils.toDateYMDHMS("2026-12-20")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void pageFindsByAccountNameAndGetAnswersUnknownIds() {
        JSONObject user = newUser("pw1");
        String token = user.getString("token");
        // The query bean is replaced with one that filters on the user's random account name, so
        // exactly one row must match.
        JSONObject page = ok(post("/user/page", token, JSON.parseObject("{\"currentPage\":1,\"pageSize\":5,\"queryBean\":{}}")
                .fluentPut("queryBean", new JSONObject().fluentPut("accountName", user.getString("accountName")))));
        assertEquals(1, page.getIntValue("total"));
        assertEquals(user.getString("id"), page.getJSONArray("list").getJSONObject(0).getString("id"));
        // An unknown id is refused rather than answered with empty data.
        refused(get("/user/get", token, "id", "no-such-id"), "用户不存在");
    }

    @Test
    void enableAndUpdatePasswordAreStored() {
        JSONObject user = newUser("pw1");
        String token = user.getString("token");
        ok(get("/user/enable", token, "id", user.getString("id"), "enable", "false"));
        // The flag is checked in the table itself, not through an endpoint.
        assertFalse(jdbc.queryForObject("SELECT enable FROM sys_user WHERE id = ?", Boolean.class, user.getString("id")));

        ok(get("/user/updatePassword", token, "id", user.getString("id"), "password", "newpw"));
        // Logging in with the new password shows it was stored in a form the login accepts.
        ok(get("/login", null, "accountName", user.getString("accountName"), "password", "newpw"));
        refused(get("/user/updatePassword", token, "id", "no-such-id", "password", "x"), "用户不存在");
    }

    @Test
    void updateChangesTheProfileAndRefusesAnotherUsersAccountName() {
        JSONObject user = newUser("pw1");
        JSONObject other = newUser("pw1");
        String token = user.getString("token");
        JSONObject request = new JSONObject().fluentPut("id", user.getString("id"))
                .fluentPut("accountName", user.getString("accountName")).fluentPut("nickname", "新昵称").fluentPut("location", "上海");
        ok(post("/user/update", token, request));
        JSONObject stored = ok(get("/user/get", token, "id", user.getString("id")));
        assertEquals("新昵称", stored.getString("nickname"));
        assertEquals("上海", stored.getString("location"));
        // The old password still logs in, so a profile update leaves the password untouched.
        ok(get("/login", null, "accountName", user.getString("accountName"), "password", "pw1"));

        // Giving the first user the second user's account name is refused as a duplicate.
        refused(post("/user/update", token, request.fluentPut("accountName", other.getString("accountName"))), "用户名重复");
    }

    @Test
    void changeOpenIdBindsOnceAndFindByOpenIdFindsTheUser() {
        JSONObject user = newUser("pw1");
        JSONObject other = newUser("pw1");
        String openId = randomName("openid-");
        JSONObject change = new JSONObject().fluentPut("id", user.getString("id")).fluentPut("newOpenId", openId);
        ok(post("/user/changeOpenId", user.getString("token"), change));
        JSONObject found = ok(get("/user/findByOpenId", null, "openId", openId));
        assertEquals(user.getString("id"), found.getString("id"));
        // The same openid on a second user is refused, so one openid binds to at most one user.
        refused(post("/user/changeOpenId", user.getString("token"), change.fluentPut("id", other.getString("id"))), "该微信已绑定");
        // An unknown openid is not refused; the answer just carries no data.
        assertNull(get("/user/findByOpenId", null, "openId", "unknown-openid").get("data"));
    }

    @Test
    void deleteNotCheckRemovesTheUser() {
        JSONObject user = newUser("pw1");
        JSONObject request = new JSONObject().fluentPut("id", user.getString("id"));
        ok(post("/user/deleteNotCheck", user.getString("token"), request));
        // After deletion the account cannot log in, and a second delete of the same id is refused.
        refused(get("/login", null, "accountName", user.getString("accountName"), "password", "pw1"), "用户不存在");
        refused(post("/user/deleteNotCheck", user.getString("token"), request), "用户不存在");
    }

    @Test
    void helloNeedsNoToken() {
        // No token is sent; the message is the fixed greeting followed by the id.
        JSONObject data = ok(get("/user/hello", null, "id", "42"));
        assertEquals("欢迎光临42", data.getString("msg"));
    }
}
