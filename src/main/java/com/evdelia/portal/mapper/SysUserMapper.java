/*
 * MyBatis mapper for system users. It pages users by a request object and finds one user by id,
 * account name, open id or phone. It also saves, updates, deletes and changes enable state or
 * password.
 */
package com.evdelia.portal.mapper;

import com.evdelia.portal.controller.view.request.UserRequest;
import com.evdelia.portal.entity.SysUser;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysUserMapper {
    List<SysUser> page(UserRequest userRequest);

    SysUser selectOne(String id);

    void updateEnable(SysUser user);

    void updatePassword(SysUser user);

    SysUser selectByAccountName(String account);

    SysUser selectByOpenId(String openId);

    /** 用户信息修改 **/
    void update(SysUser record);

    void save(SysUser sysUser);

    /** 根据手机号码查用户 **/
    SysUser selectByPhone(String phone);

    void delete(String id);

}
