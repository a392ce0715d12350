/*
 * Calls public WeChat HTTP endpoints to turn client-side codes into an openid, a unionid and a
 * phone number. getPhoneNumberAndOpenId and getOpenIdByCode each chain several requests through
 * httpGet, httpPost and getAccessToken. They check the JSON replies for errors and copy selected
 * fields into a new JSONObject, and any failure is logged and rethrown as a RuntimeException
 * carrying only the message. debugCode runs a similar chain but collects each raw reply instead of
 * throwing. No state is kept between calls: every request opens and closes its own HTTP client,
 * and the access token is fetched anew each time.
 */
package com.evdelia.portal.util;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微信手机号相关工具类
 */
public class WxPhoneNumberUtils {
    private static final Logger log = LoggerFactory.getLogger(WxPhoneNumberUtils.class);

    /**
     * 根据微信登录凭证获取手机号和openId
     * @param appId 微信应用ID
     * @param appSecret 微信应用密钥
     * @param phoneCode 手机号获取凭证（来自getPhoneNumber回调）
     * @param loginCode 登录凭证（来自wx.login）
     * @return 包含phoneNumber、openId和unionId的JSONObject
     */
    public static JSONObject getPhoneNumberAndOpenId(String appId, String appSecret, String phoneCode, String loginCode) {
        // loginCode is exchanged first for the session reply. openid and unionid come from that
        // reply and are null when it lacks them, since getString returns null. phoneCode is then
        // sent with a freshly fetched access token.
        try {
            // 第一步：获取session_key和openId
            String url = String.format(
                "https://api.weixin.qq.com/sns/jscode2session?appid=%s&secret=%s&js_code=%s&grant_type=authorization_code",
                appId, appSecret, loginCode);
            
            JSONObject sessionResult = httpGet(url);
            String sessionKey = sessionResult.getString("session_key");
            String openId = sessionResult.getString("openid");
            String unionId = sessionResult.getString("unionid");
            
            // Only a blank session_key stops the flow here. openid is not checked, so a missing
            // one shows up as a null openId in the result.
            if (StringUtils.isBlank(sessionKey)) {
                throw new RuntimeException("获取session_key失败");
            }
            
            // 第二步：使用手机号获取凭证获取手机号
            url = "https://api.weixin.qq.com/wxa/business/getuserphonenumber";
            
            // 获取access_token
            String accessToken = getAccessToken(appId, appSecret);
            // The token goes in the query string and the phone code goes in a JSON body. A new
            // token is requested on every call.
            url += "?access_token=" + accessToken;
            
            JSONObject requestBody = new JSONObject();
            requestBody.put("code", phoneCode);
            
            JSONObject phoneResult = httpPost(url, requestBody);
            log.info("获取手机号结果: {}", phoneResult);
            
            // getInteger yields an Integer that is unboxed here. A reply without errcode therefore
            // throws and reaches the catch block as a failure, the same as a non-zero errcode.
            if (phoneResult.getInteger("errcode") != 0) {
                throw new RuntimeException("获取手机号失败: " + phoneResult.getString("errmsg"));
            }
            
            // The number is read from phone_info.phoneNumber. A missing phone_info also throws and
            // is reported through the catch block.
            String phoneNumber = phoneResult.getJSONObject("phone_info").getString("phoneNumber");
            
            JSONObject result = new JSONObject();
            result.put("phoneNumber", phoneNumber);
            result.put("openId", openId);
            result.put("unionId", unionId);
            
            return result;
            
        } catch (Exception e) {
            // Every exception, including the ones thrown above, is logged with its stack trace and
            // rewrapped with a prefixed message. The original cause is not attached.
            log.error("获取微信手机号失败", e);
            throw new RuntimeException("获取微信手机号失败: " + e.getMessage());
        }
    }

    /**
     * 根据code获取微信openId
     * @param appId 微信应用ID
     * @param appSecret 微信应用密钥
     * @param code 微信登录凭证
     * @return 包含openid、unionid和access_token的JSONObject
     */
    public static JSONObject getOpenIdByCode(String appId, String appSecret, String code) {
        // The code is tried against the OAuth2 endpoint first. Only if that reply holds a non-zero
        // errcode is it tried against jscode2session. A reply with no errcode counts as success.
        try {
            // 第一步：尝试使用微信OAuth2接口（获取access_token和openid）
            String url = String.format(
                "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                appId, appSecret, code);
            
            // The secret is masked in the logged URL, but the code itself is logged in clear.
            log.info("请求微信OAuth2接口URL: {}", StringUtils.replace(url, appSecret, "***"));
            JSONObject result = httpGet(url);
            log.info("微信OAuth2接口返回: {}", result);
            
            // 如果OAuth2接口返回错误，尝试使用替代接口
            if (result.containsKey("errcode") && result.getIntValue("errcode") != 0) {
                // 尝试使用替代接口（直接获取session_key和openid）
                url = String.format(
                    "https://api.weixin.qq.com/sns/jscode2session?appid=%s&secret=%s&js_code=%s&grant_type=authorization_code",
                    appId, appSecret, code);
                
                log.info("尝试替代接口URL: {}", StringUtils.replace(url, appSecret, "***"));
                result = httpGet(url);
                log.info("替代接口返回: {}", result);
            }
            
            // The check runs again because the fallback reply can also carry an error. It applies
            // to whichever reply is current.
            if (result.containsKey("errcode") && result.getIntValue("errcode") != 0) {
                throw new RuntimeException("微信接口返回错误: " + result.getString("errmsg"));
            }
            
            String accessToken = result.getString("access_token");
            String openId = result.getString("openid");
            String unionId = result.getString("unionid");
            
            // openid is the only field required here. unionid and access_token are copied as is
            // and may be null.
            if (StringUtils.isBlank(openId)) {
                throw new RuntimeException("获取openid失败，微信接口返回: " + result.toJSONString());
            }
            
            // Keys here are lowercase (openid, unionid, access_token), unlike the camelCase keys
            // returned by getPhoneNumberAndOpenId, so callers must read the matching names.
            JSONObject response = new JSONObject();
            response.put("openid", openId);
            response.put("unionid", unionId);
            response.put("access_token", accessToken);
            
            return response;
            
        } catch (Exception e) {
            log.error("获取APP微信openId失败", e);
            throw new RuntimeException("获取APP微信openId失败: " + e.getMessage());
        }
    }

    /**
     * 获取微信access_token
     * @param appId 微信应用ID
     * @param appSecret 微信应用密钥
     * @return access_token
     */
    private static String getAccessToken(String appId, String appSecret) {
        // Requests an app-level token with client_credential. The reply is not checked for
        // errcode, so a failed call returns null here rather than throwing.
        String url = String.format(
            "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s",
            appId, appSecret);
        JSONObject result = httpGet(url);
        return result.getString("access_token");
    }

    /**
     * 通用HTTP GET请求
     * @param url 请求URL
     * @return 响应结果
     */
    public static JSONObject httpGet(String url) {
        // A new client is made per request and closed with its response, and the body is parsed
        // as JSON whatever the HTTP status. Network and parse errors become a RuntimeException
        // that carries only the message.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);
            JSONObject jsonResult = JSONObject.parseObject(result);
            log.debug("HTTP GET Response: {}", jsonResult);
            return jsonResult;
        } catch (Exception e) {
            log.error("HTTP GET请求失败: {}", e.getMessage());
            throw new RuntimeException("HTTP请求失败: " + e.getMessage());
        }
    }

    /**
     * 通用HTTP POST请求
     * @param url 请求URL
     * @param body 请求体
     * @return 响应结果
     */
    private static JSONObject httpPost(String url, JSONObject body) {
        // The outer try closes the client and the inner one closes the response. As in httpGet,
        // the body is parsed as JSON whatever the status, and errors are rewrapped with only their
        // message.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type", "application/json");
            // The JSON body is encoded as UTF-8, while the Content-Type header set above names no
            // charset.
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            httpPost.setEntity(entity);
            try (CloseableHttpResponse response = client.execute(httpPost)) {
                HttpEntity responseEntity = response.getEntity();
                String result = EntityUtils.toString(responseEntity);
                JSONObject jsonResult = JSONObject.parseObject(result);
                log.debug("HTTP POST Response: {}", jsonResult);
                return jsonResult;
            }
        } catch (Exception e) {
            log.error("HTTP POST请求失败: {}", e.getMessage());
            throw new RuntimeException("HTTP请求失败: " + e.getMessage());
        }
    }

    /**
     * 调试方法：直接测试微信接口
     * @param appId 微信应用ID
     * @param appSecret 微信应用密钥
     * @param code 微信登录凭证
     * @return 调试信息
     */
    public static JSONObject debugCode(String appId, String appSecret, String code) {
        // debug collects each step's result, so if a later step throws, the keys already added are
        // returned along with the error.
        JSONObject debug = new JSONObject();
        
        try {
            // 测试1: 使用jscode2session
            String url = String.format(
                "https://api.weixin.qq.com/sns/jscode2session?appid=%s&secret=%s&js_code=%s&grant_type=authorization_code",
                appId, appSecret, code);
            JSONObject sessionResult = httpGet(url);
            debug.put("jscode2session", sessionResult);
            
            // 测试2: 获取access_token
            String accessToken = getAccessToken(appId, appSecret);
            debug.put("access_token", accessToken == null ? null : "***"); // 不返回access_token
            
            // 测试3: 使用手机号接口测试
            url = String.format("https://api.weixin.qq.com/wxa/business/getuserphonenumber?access_token=%s", accessToken);
            // The phone-number endpoint is called here with GET and no code, so phone_result
            // records its reply to that request rather than a phone number.
            JSONObject phoneResult = httpGet(url);
            debug.put("phone_result", phoneResult);
            
            return debug;
        } catch (Exception e) {
            // Exceptions are not rethrown: the message is stored under error and the partial map
            // is returned.
            debug.put("error", e.getMessage());
            return debug;
        }
    }
}
