/*
 * Map result for the older payment endpoints. ok puts code 0 and a message, defaulting to success;
 * error puts code 500. Because put returns the map, further entries can be chained, e.g.
 * ResultMap.ok().put("data", x).
 */
package com.evdelia.portal.controller.view.response;

import java.util.HashMap;

/**
 * 支付接口返回结果：code 为 0 表示成功
 */
public class ResultMap extends HashMap<String, Object> {

    public static ResultMap ok() {
        return ok("success");
    }

    public static ResultMap ok(String msg) {
        ResultMap resultMap = new ResultMap();
        resultMap.put("code", 0);
        resultMap.put("msg", msg);
        return resultMap;
    }

    public static ResultMap error(String msg) {
        ResultMap resultMap = new ResultMap();
        resultMap.put("code", 500);
        resultMap.put("msg", msg);
        return resultMap;
    }

    /**
     * Covariant override: it returns this instead of the previous value that Map.put normally
     * gives, so callers cannot learn what was replaced.
     */
    @Override
    public ResultMap put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
