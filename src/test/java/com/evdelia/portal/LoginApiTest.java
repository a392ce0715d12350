/*
 * Checks account login, logout and the login guard end to end. Login must return a Bearer token
 * that Redis also keeps under the user id with over 7000 seconds left, must not store the password
 * as given, and must name each bad-input case. The guard must tell a missing token (4007) from an
 * unparsable token and a token whose Redis entry is gone, which both give 4006 but different
 * messages.
 */
package com.evdelia.portal;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginApiTest extends ApiTestSupport {

    @Test
    void accountLoginGivesATokenKeptInRedisAndRefusesBadInput() {
        JSONObject user = newUser("pw123");
        assertTrue(user.getString("token").startsWith("Bearer "));
        // The Redis key is the user id and its value the whole token, so deleting that key ends
        // the session, which the guard test relies on.
        assertEquals(user.getString("token"), redis.opsForValue().get(user.getString("id")));
        assertTrue(redis.getExpire(user.getString("id")) > 7000);
        assertNotEquals("pw123", jdbc.queryForObject("SELECT password FROM sys_user WHERE id = ?", String.class, user.getString("id")));

        refused(get("/login", null, "accountName", "nobody-here", "password", "x"), "用户不存在");
        // A single space counts as an empty password.
        refused(get("/login", null, "accountName", user.getString("accountName"), "password", " "), "密码为空");
        refused(get("/login", null, "accountName", user.getString("accountName"), "password", "wrong"), "密码输入不对");

        // a password stored in plain text before hashing still logs in
        jdbc.update("UPDATE sys_user SET password = 'legacy1' WHERE id = ?", user.getString("id"));
        ok(get("/login", null, "accountName", user.getString("accountName"), "password", "legacy1"));
    }

    @Test
    void logoutEndsTheSessionUntilTheNextLogin() {
        // Logout with no token still succeeds.
        ok(get("/logout", null));
        JSONObject user = newUser("pw123");
        ok(get("/logout", user.getString("token")));
        // After logout the same token is treated as a timed-out session.
        JSONObject page = post("/user/page", user.getString("token"), new JSONObject());
        assertEquals(4006L, page.getLongValue("code"));
        refused(page, "会话超时，请重新登录");

        // A fresh login stores a new entry, and its token works again.
        JSONObject again = ok(get("/login", null, "accountName", user.getString("accountName"), "password", "pw123"));
        ok(post("/user/page", again.getString("token"), new JSONObject()));
    }

    @Test
    void loginGuardTellsMissingBadAndExpiredSessionsApart() {
        JSONObject noToken = get("/user/get", null, "id", "1");
        assertEquals(4007L, noToken.getLongValue("code"));
        refused(noToken, "未登录");

        JSONObject badToken = get("/user/get", "Bearer not.a.jwt", "id", "1");
        assertEquals(4006L, badToken.getLongValue("code"));
        refused(badToken, "验证失败，请重新登录后使用");

        JSONObject user = newUser("pw123");
        ok(get("/user/get", user.getString("token"), "id", user.getString("id")));
        // Removing only the Redis entry, with the token unchanged, makes the session time out.
        redis.delete(user.getString("id"));
        JSONObject timedOut = get("/user/get", user.getString("token"), "id", user.getString("id"));
        assertEquals(4006L, timedOut.getLongValue("code"));
        refused(timedOut, "会话超时，请重新登录");
    }
}
