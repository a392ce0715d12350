/*
 * Serves the login HTTP endpoints: account and password login, logout, WeChat app and mini-program
 * login, SMS code sending and login, phone binding, password recovery, and two WeChat debug
 * endpoints. Most handlers pass their query parameters straight to SysUserServiceImpl and wrap the
 * returned user in RestResponse.ok. The controller keeps no state besides the injected service and
 * Redis template. Logout is the only handler that touches Redis directly. The WeChat login
 * handlers log each request and its outcome, and rethrow any exception after logging its message.
 */
package com.evdelia.portal.controller;

import com.alibaba.fastjson.JSONObject;
import com.evdelia.portal.config.interceptor.LoginClassAnnotation;
import com.evdelia.portal.config.interceptor.TokenEnum;
import com.evdelia.portal.config.interceptor.TokenUtils;
import com.evdelia.portal.controller.view.RestResponse;
import com.evdelia.portal.entity.SysUser;
import com.evdelia.portal.service.impl.SysUserServiceImpl;
import com.evdelia.portal.util.WxPhoneNumberUtils;

import io.jsonwebtoken.Claims;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * There is no class-level path, so these endpoints sit at the application root, for example /login
 * and /logout.
 */
@RestController
@Api(tags = "登录控制器", value = "LoginController")
@LoginClassAnnotation
public class LoginController {

    private static final Logger log = LoggerFactory.getLogger(LoginController.class);

    /**
     * Used only by logout, to delete the cached entry for the user who logs out.
     */
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private SysUserServiceImpl userService;

    @ApiOperation("登录")
    @GetMapping("/login")
    @ApiImplicitParams({
    @ApiImplicitParam(name = "accountName", required = true, value = "用户名"),
    @ApiImplicitParam(name = "password", required = true, value = "密码")
    })
    public RestResponse<SysUser> login(
        @RequestParam(name = "accountName", required = true) String accountName,
        @RequestParam(name = "password", required = false) String password, HttpServletRequest request) {
        // password is optional here, so when it is omitted the service receives null.
        SysUser sysUser = userService.login(accountName, password);
        return RestResponse.ok(sysUser);
    }

    @ApiOperation("登出")
    @GetMapping("/logout")
    public RestResponse<?> logout(HttpServletRequest request) {
        // getOriginalToken reduces the Authorization header to the bare token before the claims
        // are parsed.
        Claims claims = TokenUtils.getClaimsFromToken(TokenUtils.getOriginalToken(request.getHeader("Authorization")));
        // Without claims nothing is deleted, and the call still reports success.
        if (claims != null) {
            // The cache key is the user id claim as text; if that claim is absent, String.valueOf
            // yields the text "null", and that key is the one deleted.
            redisTemplate.delete(String.valueOf(claims.get(TokenEnum.TOKEN_USER_ID.getMessage())));
        }
        return RestResponse.ok();
    }

    /**
     * APP微信登录
     */
    @ApiOperation("APP微信登录")
    @RequestMapping(value = "loginByWxApp", method = RequestMethod.GET)
    @ApiImplicitParams(
            {
                    @ApiImplicitParam(name = "code", required = true, value = "微信登录code"),
                    @ApiImplicitParam(name = "avatarUrl", required = false, value = "头像URL"),
                    @ApiImplicitParam(name = "nickName", required = false, value = "昵称")
            }
    )
    public RestResponse<SysUser> loginByWxApp(
            @RequestParam(value = "code", required = true) String code,
            @RequestParam(value = "avatarUrl", required = false) String avatarUrl,
            @RequestParam(value = "nickName", required = false) String nickName
    ) {
        log.info("收到APP微信登录请求 - code: {}, nickName: {}", code, nickName);
        try {
            SysUser sysUser = userService.loginByWxApp(code, avatarUrl, nickName);
            // The result is checked for null before id and openId are read, so a null user is
            // logged with null values and still returned inside ok.
            log.info("APP微信登录成功 - userId: {}, openId: {}", sysUser == null ? null : sysUser.getId(),
                    sysUser == null ? null : sysUser.getOpenId());
            return RestResponse.ok(sysUser);
        } catch (Exception e) {
            log.error("APP微信登录失败 - code: {}, error: {}", code, e.getMessage());
            // Rethrowing the caught Exception compiles without a throws clause because the try
            // block calls nothing that declares checked exceptions; the exception propagates
            // unchanged, and only its message is logged.
            throw e;
        }
    }

    /**
     * 小程序微信登录（使用code和phoneCode）
     */
    @ApiOperation("小程序微信登录")
    @RequestMapping(value = "loginByWxMini", method = RequestMethod.GET)
    @ApiImplicitParams(
            {
                    @ApiImplicitParam(name = "code", required = true, value = "微信登录code"),
                    @ApiImplicitParam(name = "phoneCode", required = true, value = "手机号code")
            }
    )
    public RestResponse<SysUser> loginByWxMini(
            @RequestParam(value = "code", required = true) String code,
            @RequestParam(value = "phoneCode", required = true) String phoneCode
    ) {
        log.info("收到小程序微信登录请求 - code: {}, phoneCode: {}", code, phoneCode);
        try {
            SysUser sysUser = userService.loginByWxMini(code, phoneCode);
            // Unlike the APP login, the user is read without a null check, so a null result
            // surfaces as NullPointerException, which the catch below logs and rethrows.
            log.info("小程序微信登录成功 - userId: {}, openId: {}", sysUser.getId(), sysUser.getOpenId());
            return RestResponse.ok(sysUser);
        } catch (Exception e) {
            log.error("小程序微信登录失败 - code: {}, phoneCode: {}, error: {}", code, phoneCode, e.getMessage());
            throw e;
        }
    }

    @ApiOperation("发送短信验证码")
    @ApiImplicitParams(
    @ApiImplicitParam(name = "phone", required = true, value = "手机号")
    )
    @RequestMapping(value = "sendSms", method = RequestMethod.GET)
    public RestResponse<Object> sendSms(@RequestParam("phone") String phone) {
        // Success carries no payload; any failure from the service propagates as an exception
        // rather than as an error response.
        userService.sendSms(phone);

        return RestResponse.ok();
    }

    @ApiOperation("短信验证码登录")
    @ApiImplicitParams(
    {
    @ApiImplicitParam(name = "phone", required = true, value = "手机号"),
    @ApiImplicitParam(name = "checkCode", required = true, value = "验证码"),
    @ApiImplicitParam(name = "openId", required = false, value = "微信openId")
    }
    )
    @RequestMapping(value = "loginBySms", method = RequestMethod.GET)
    public RestResponse<SysUser> loginBySms(@RequestParam("phone") String phone,
                                            @RequestParam("checkCode") String checkCode,
                                            @RequestParam(value = "openId", required = false) String openId) {
        // openId is optional, and the service receives null when it is omitted.
        SysUser sysUser = userService.loginBySms(phone, checkCode, openId);

        return RestResponse.ok(sysUser);
    }

    @ApiOperation("绑定手机号")
    @ApiImplicitParams(
    {
    @ApiImplicitParam(name = "id", required = true, value = "用户id"),
    @ApiImplicitParam(name = "phone", required = true, value = "手机号"),
    @ApiImplicitParam(name = "checkCode", required = true, value = "验证码")
    }
    )
    @RequestMapping(value = "bindPhone", method = RequestMethod.GET)
    public RestResponse<SysUser> bindPhone(@RequestParam("id") String id,
                                              @RequestParam("phone") String phone,
                                              @RequestParam("checkCode") String checkCode) {
        // id, phone and checkCode go to the service unchanged, and the user it returns becomes the
        // payload.
        SysUser sysUser = userService.bindPhone(id, phone, checkCode);

        return RestResponse.ok(sysUser);
    }

    @RequestMapping(value = "forgotPasswordByPhone", method = RequestMethod.GET)
    public RestResponse<SysUser> forgotPasswordByPhone(@RequestParam("phone") String phone,
                                                       @RequestParam("password") String password,
                                                       @RequestParam("checkCode") String checkCode) {
        // The new password and the check code arrive in the same request and reach the service in
        // one call.
        SysUser sysUser = userService.forgotPasswordByPhone(phone, password, checkCode);

        return RestResponse.ok(sysUser);
    }

    @RequestMapping(value = "forgotPassword", method = RequestMethod.GET)
    public RestResponse<SysUser> forgotPassword(@RequestParam("phone") String phone) {
        // Takes only the phone number; the user the service returns is passed back as the payload.
        SysUser sysUser = userService.forgotPassword(phone);

        return RestResponse.ok(sysUser);
    }

    /**
     * 微信手机号登录
     */
    @ApiOperation("微信手机号登录")
    @ApiImplicitParams(
            {
                    @ApiImplicitParam(name = "phoneCode", required = true, value = "微信获取手机号的code"),
                    @ApiImplicitParam(name = "loginCode", required = true, value = "微信登录获取openId的code")
            }
    )
    @RequestMapping(value = "loginByWxPhoneNumber", method = RequestMethod.GET)
    public RestResponse<SysUser> loginByWxPhoneNumber(
            @RequestParam(value = "phoneCode", required = true) String phoneCode,
            @RequestParam(value = "loginCode", required = true) String loginCode
    ) {
        log.info("收到微信手机号登录请求 - phoneCode: {}, loginCode: {}", phoneCode, loginCode);
        try {
            SysUser sysUser = userService.loginByWxPhoneNumber(phoneCode, loginCode);
            // Reads id and phone without a null check, as the mini-program login does, so a null
            // user ends up in the catch below.
            log.info("微信手机号登录成功 - userId: {}, phone: {}", sysUser.getId(), sysUser.getPhone());
            return RestResponse.ok(sysUser);
        } catch (Exception e) {
            log.error("微信手机号登录失败 - phoneCode: {}, loginCode: {}, 错误: {}", phoneCode, loginCode, e.getMessage());
            throw e;
        }
    }

    /**
     * 调试微信手机号code
     */
    @ApiOperation("调试微信手机号code")
    @ApiImplicitParams(@ApiImplicitParam(name = "code", required = true, value = "微信获取手机号的code"))
    @RequestMapping(value = "debugWxPhoneCode", method = RequestMethod.GET)
    public RestResponse<Object> debugWxPhoneCode(
            @RequestParam(value = "code", required = true) String code
    ) {
        // The mini-program appId and appSecret come from the service and go straight to debugCode,
        // whose JSON result is returned unchanged.
        String appId = userService.getWxMiniProgramAppId();
        String appSecret = userService.getWxMiniProgramAppSecret();
        JSONObject debugInfo = WxPhoneNumberUtils.debugCode(appId, appSecret, code);
        return RestResponse.ok(debugInfo);
    }

    /**
     * 调试APP微信配置（测试access_token获取）
     */
    @ApiOperation("调试APP微信配置")
    @RequestMapping(value = "debugWxAppConfig", method = RequestMethod.GET)
    public RestResponse<Object> debugWxAppConfig() {
        // debug is created before the try, so fields filled in before a failure, such as appId,
        // are still returned next to the error message.
        JSONObject debug = new JSONObject();
        try {
            String appId = userService.getWxAppAppId();
            String appSecret = userService.getWxAppAppSecret();
            debug.put("appId", appId);
            // Keeps only the last four characters: a ten-character secret becomes "***" followed
            // by its characters 6 to 9. A shorter secret makes substring throw, and a null secret
            // throws NullPointerException; both end up in the catch below.
            debug.put("appSecret", "***" + appSecret.substring(appSecret.length() - 4)); // 只显示后4位

            // 测试获取access_token
            String url = String.format(
                    "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s",
                    appId, appSecret
            );
            // Calls the WeChat credential token endpoint with this app's id and secret to see
            // whether the pair is accepted.
            JSONObject result = WxPhoneNumberUtils.httpGet(url);
            // computeIfPresent masks the token only when the key exists with a non-null value, so
            // an error reply from the endpoint passes through unchanged.
            result.computeIfPresent("access_token", (key, token) -> "***"); // 不返回access_token
            debug.put("test_result", result);
            return RestResponse.ok(debug);
        } catch (Exception e) {
            // Failures are reported inside a successful response under "error", not as an error
            // status.
            debug.put("error", e.getMessage());
            return RestResponse.ok(debug);
        }
    }
}
