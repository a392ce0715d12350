/*
 * Checks the VIP goods endpoints, add, update, page and delete, and that goods names stay unique
 * across both adds and updates. The goods helper builds a complete goods request with a 30-day
 * term; WxPayApiTest reuses it, so its fields set the term the payment tests expect.
 */
package com.evdelia.portal;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VipGoodsApiTest extends ApiTestSupport {

    static JSONObject goods(String name) {
        return new JSONObject().fluentPut("name", name).fluentPut("payMode", "1").fluentPut("privilege", "全部视频")
                .fluentPut("vipDate", "30").fluentPut("vipMoney", "0.01");
    }

    @Test
    void goodsAreAddedUpdatedPagedAndDeletedAndNamesStayUnique() {
        String token = newUser("pw1").getString("token");
        String name = randomName("月卡");
        JSONObject added = ok(post("/vip/add", token, goods(name)));
        refused(post("/vip/add", token, goods(name)), "商品名称已经存在");

        String otherName = randomName("年卡");
        JSONObject other = ok(post("/vip/add", token, goods(otherName)));
        // keeping its own name is no clash, taking another goods' name is
        ok(post("/vip/update", token, goods(name).fluentPut("id", added.getString("id")).fluentPut("vipMoney", "9.9")));
        refused(post("/vip/update", token, goods(otherName).fluentPut("id", added.getString("id"))), "商品名称已经存在");

        JSONObject page = ok(post("/vip/page", token, new JSONObject().fluentPut("queryBean", new JSONObject().fluentPut("name", name))));
        assertEquals(1, page.getIntValue("total"));
        // The price reads back as the string 9.9, so the update was stored.
        assertEquals("9.9", page.getJSONArray("list").getJSONObject(0).getString("vipMoney"));

        ok(get("/vip/delete", token, "id", other.getString("id")));
        // Deleting the same goods twice is refused the second time as not found.
        refused(get("/vip/delete", token, "id", other.getString("id")), "商品信息不存在");
    }
}
