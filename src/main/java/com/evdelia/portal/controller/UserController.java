/*
 * Serves user administration endpoints under /user: paging, enabling, password change, lookup by
 * id or openId, WeChat-side add and update, add by name and password, two delete variants, openId
 * change, and a greeting. Every handler except hello passes its query parameters or JSON body
 * straight to SysUserServiceImpl and wraps the result in RestResponse.ok. Handlers whose service
 * call returns nothing respond with an empty ok. No state is kept beyond the injected service.
 */
package com.evdelia.portal.controller;

import com.evdelia.portal.controller.view.RestResponse;
import com.evdelia.portal.controller.view.pageable.PageQuery;
import com.evdelia.portal.controller.view.request.UserAddByNamePassRequest;
import com.evdelia.portal.controller.view.request.UserAddRequest;
import com.evdelia.portal.controller.view.request.UserRemoveNotCheckRequest;
import com.evdelia.portal.controller.view.request.UserRemoveRequest;
import com.evdelia.portal.controller.view.request.UserRequest;
import com.evdelia.portal.controller.view.request.UserUpdateRequest;
import com.evdelia.portal.entity.SysUser;
import com.evdelia.portal.service.impl.SysUserServiceImpl;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "用户管理", value = "UserController")
@RequestMapping("/user")
public class UserController {

    private static final Logger log = LoggerFactory.getLogger(UserController.class);

    @Autowired
    private SysUserServiceImpl userService;

    @ApiOperation("用户分页")
    @PostMapping("/page")
    public RestResponse<PageInfo<SysUser>> page(@RequestBody PageQuery<UserRequest> pageQuery) {
        PageInfo<SysUser> pageInfo = userService.page(pageQuery);
        return RestResponse.ok(pageInfo);
    }

    @ApiOperation("用户禁用")
    @GetMapping("/enable")
    @ApiImplicitParams(
    {
    @ApiImplicitParam(name = "id", required = true, value = "用户主键"),
    @ApiImplicitParam(name = "enable", required = true, value = "是否禁用",example = "true:是 false:否")
    }
    )
    public RestResponse<Object> enable(
        @RequestParam(value = "id", required = true) final String id,
        @RequestParam(value = "enable", required = true) final String enable
    ) {
        // enable is passed on as the raw string; it is not parsed to a boolean here.
        userService.enable(id, enable);
        return RestResponse.ok();
    }

    @ApiOperation("修改密码")
    @GetMapping("/updatePassword")
    @ApiImplicitParams({
    @ApiImplicitParam(name = "id", required = true, value = "用户主键"),
    @ApiImplicitParam(name = "password", required = true, value = "用户密码")
    })
    public RestResponse<Object> updatePassword(
        @RequestParam(value = "id", required = true) final String id,
        @RequestParam(value = "password", required = true) final String password
    ) {
        // The password is passed on as received; nothing here checks or transforms it.
        userService.updatePassword(id, password);
        return RestResponse.ok();
    }

    @ApiOperation("根据openID查询用户")
    @GetMapping("/findByOpenId")
    @ApiImplicitParams(
    @ApiImplicitParam(name = "openId", required = true, value = "微信小程序的openid值")
    )
    public RestResponse<SysUser> findByOpenId(@RequestParam(value = "openId", required = true) final String openId) {
        // There is no null check here; whatever the service returns, including null, is wrapped in
        // ok.
        SysUser sysUser = userService.findByOpenId(openId);
        return RestResponse.ok(sysUser);
    }

    @ApiOperation("修改用户-微信端")
    @PostMapping("/update")
    public RestResponse<SysUser> update(@RequestBody UserUpdateRequest request) {
        SysUser sysUser = userService.update(request);
        return RestResponse.ok(sysUser);
    }

    @ApiOperation("添加用户-微信端")
    @PostMapping("/add")
    public RestResponse<SysUser> add(@RequestBody UserAddRequest request) {
        // The request body goes to the service unchanged, and the user it returns becomes the
        // payload.
        SysUser sysUser = userService.add(request);
        return RestResponse.ok(sysUser);
    }

    @ApiOperation("添加用户")
    @PostMapping("/addByNamePass")
    public RestResponse<SysUser> addByNamePass(@RequestBody UserAddByNamePassRequest request) {
        // Uses its own request type, separate from the WeChat-side add; how the user is built is
        // decided in the service call.
        SysUser sysUser = userService.addByNamePass(request);
        return RestResponse.ok(sysUser);
    }

    @ApiOperation("注销用户")
    @PostMapping("/delete")
    public RestResponse<SysUser> delete(@RequestBody UserRemoveRequest request) {
        SysUser sysUser = userService.delete(request);
        return RestResponse.ok(sysUser);
    }

    @ApiOperation("注销用户不需要验证码直接删除")
    @PostMapping("/deleteNotCheck")
    public RestResponse<SysUser> deleteNotCheck(@RequestBody UserRemoveNotCheckRequest request) {
        // Differs from delete only in its request type and in the service method it calls; this
        // controller applies no checks to either one.
        SysUser sysUser = userService.deleteNotCheck(request);
        return RestResponse.ok(sysUser);
    }

    @ApiOperation("获取用户详细")
    @GetMapping("/get")
    @ApiImplicitParams(
    @ApiImplicitParam(name = "id", required = true, value = "用户主键")
    )
    public RestResponse<SysUser> get(@RequestParam(value = "id", required = true) final String id) {
        // The id goes to the service unchanged, and its result is the payload.
        SysUser sysUser = userService.get(id);
        return RestResponse.ok(sysUser);
    }

    @ApiOperation("更换微信openId")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "id", required = true, value = "用户id"),
        @ApiImplicitParam(name = "newOpenId", required = true, value = "新的微信openId")
    })
    @PostMapping("/changeOpenId")
    public RestResponse<SysUser> changeOpenId(@RequestBody ChangeOpenIdRequest req) {
        // id and newOpenId are read from the JSON body bound to ChangeOpenIdRequest, not from
        // query parameters; a field missing from the body stays null and is passed on as null.
        SysUser sysUser = userService.changeOpenId(req.id, req.newOpenId);
        return RestResponse.ok(sysUser);
    }

        /**
         * Declared static so the body converter can create it without an enclosing UserController
         * instance; its public fields are bound from the JSON keys id and newOpenId.
         */
        public static class ChangeOpenIdRequest {
            public String id;
            public String newOpenId;
        }

    @ApiOperation("欢迎")
    @GetMapping("/hello")
    @ApiImplicitParams(
        @ApiImplicitParam(name = "id", required = true, value = "用户主键")
    )
    public RestResponse<Object> hello(
        @RequestParam(value = "id", required = true) String id
    ) {
        // The map carries its own code 200 and message inside the payload, apart from the wrapper;
        // for id "42", msg becomes "欢迎光临42".
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("code", 200);
        hashMap.put("msg", "欢迎光临" + id);
        return RestResponse.ok(hashMap);
    }
}
