/*
 * Pins down which values the parameter guard refuses: selectAll, "a and b", "x ; y" and dropTable
 * are refused, while android and a;b pass. Each refusal message names the field and the matched
 * keyword or character. The content field of the video page body is skipped by the guard and may
 * hold anything.
 */
package com.evdelia.portal;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** RestParamInterceptor refuses SQL keywords and special characters before the controller runs. */
class ParamGuardApiTest extends ApiTestSupport {

    /**
     * The default text of CodeSecurity's only constant plus the separator that GlobalException
     * adds.
     */
    static final String REFUSED = "参数包含非法关键字或字符: ";

    @Test
    void requestParametersAreCheckedTokenByToken() {
        refused(get("/user/hello", null, "id", "selectAll"), REFUSED + "{id=select}");
        refused(get("/user/hello", null, "id", "a and b"), REFUSED + "{id=and}");
        refused(get("/user/hello", null, "id", "x ; y"), REFUSED + "{id=;}");
        // Data is an object whose msg is the greeting followed by the id.
        assertEquals("欢迎光临android", get("/user/hello", null, "id", "android").getJSONObject("data").getString("msg"));
        assertEquals("欢迎光临a;b", get("/user/hello", null, "id", "a;b").getJSONObject("data").getString("msg"));
    }

    @Test
    void jsonBodiesAreCheckedFieldByFieldExceptIgnoredFields() {
        String token = newUser("pw1").getString("token");
        refused(post("/user/page", token, new JSONObject().fluentPut("queryBean", new JSONObject().fluentPut("accountName", "x or 1"))),
                REFUSED + "{accountName=or}");
        refused(post("/video/page", token, new JSONObject().fluentPut("queryBean", new JSONObject().fluentPut("name", "dropTable"))),
                REFUSED + "{name=drop}");
        // Only content carries keywords here, and the request succeeds.
        ok(post("/video/page", token, new JSONObject().fluentPut("queryBean", new JSONObject().fluentPut("content", "drop table; select"))));
    }
}
