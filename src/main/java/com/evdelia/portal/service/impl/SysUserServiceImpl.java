/*
 * User-account service for the portal: it registers, signs in, updates and deletes users stored
 * through SysUserMapper, and hands back the SysUser with a freshly issued token. Every successful
 * sign-in builds a token with TokenUtils and caches it in Redis under the user's id for
 * redisExpire seconds. SMS verification codes live in the same Redis store, keyed by the phone
 * number for five minutes; sendSms or forgotPassword must run before any method that calls
 * checkSmsCode. Newly created accounts are given a VIP period, and checkVipUser recomputes the VIP
 * flag and remaining time on each returned user. WeChat sign-ins exchange client codes for an
 * openId and phone number with the configured app credentials.
 */
package com.evdelia.portal.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.evdelia.portal.config.interceptor.TokenUtils;
import com.evdelia.portal.controller.view.pageable.PageQuery;
import com.evdelia.portal.controller.view.request.UserAddByNamePassRequest;
import com.evdelia.portal.controller.view.request.UserAddRequest;
import com.evdelia.portal.controller.view.request.UserRemoveNotCheckRequest;
import com.evdelia.portal.controller.view.request.UserRemoveRequest;
import com.evdelia.portal.controller.view.request.UserRequest;
import com.evdelia.portal.controller.view.request.UserUpdateRequest;
import com.evdelia.portal.entity.SysUser;
import com.evdelia.portal.mapper.SysUserMapper;
import com.evdelia.portal.util.AliyunSMSUtil;
import com.evdelia.portal.util.DateUtils;
import com.evdelia.portal.util.MobileUtil;
import com.evdelia.portal.util.PrimaryIdUtils;
import com.evdelia.portal.util.WxPhoneNumberUtils;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class SysUserServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(SysUserServiceImpl.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private SysUserMapper sysUserMapper;

    @Autowired
    private AliyunSMSUtil aliyunSMSUtil;

    /**
     * Lifetime of a cached sign-in token: 60 * 60 * 2 = 7200 seconds, two hours.
     */
    private static long redisExpire = 60 * 60 * 2;

    /**
     * One shared encoder serves both hashing in encodePassword and verification in
     * passwordMatches.
     */
    private static final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /**
     * The four WeChat credentials default to an empty string when the property is absent, so the
     * WeChat sign-in methods receive "" rather than null.
     */
    @Value("${wechat.miniprogram.app_id:}")
    private String wxMiniProgramAppId;

    @Value("${wechat.miniprogram.app_secret:}")
    private String wxMiniProgramAppSecret;

    @Value("${wechat.app.app_id:}")
    private String wxAppId;

    @Value("${wechat.app.app_secret:}")
    private String wxAppSecret;

    /**
     * PageHelper.startPage pages the next mapper query on the current thread, so it has to come
     * directly before sysUserMapper.page; PageInfo then carries the page rows plus totals.
     */
    public PageInfo<SysUser> page(PageQuery<UserRequest> pageQuery){
        PageHelper.startPage(pageQuery.getCurrentPage(), pageQuery.getPageSize());
        List<SysUser> sysUsers = sysUserMapper.page(pageQuery.getQueryBean());
        return new PageInfo<>(sysUsers);
    }

    /**
     * 启用用户
     */
    public void enable(String id,String enable) {
        SysUser sysUser = sysUserMapper.selectOne(id);
        if (Objects.isNull(sysUser)){
            throw new RuntimeException("用户不存在");
        }
        // Boolean.valueOf yields true only for "true" in any letter case; any other text, or null,
        // disables the account.
        sysUser.setEnable(Boolean.valueOf(enable));
        sysUser.setUpdateTime(new Date());
        sysUserMapper.updateEnable(sysUser);
    }

    /**
     * 修改密码
     */
    public void updatePassword(String id,String password){
        SysUser sysUser = sysUserMapper.selectOne(id);
        if (Objects.isNull(sysUser)){
            throw new RuntimeException("用户不存在");
        }

        sysUser.setUpdateTime(new Date());
        // Only the BCrypt hash is persisted; a null password is stored as null.
        sysUser.setPassword(encodePassword(password));
        sysUserMapper.updatePassword(sysUser);
    }

    /**
     * 登录
     */
    public SysUser login(String accountName, String password){
        SysUser sysUser = sysUserMapper.selectByAccountName(accountName);
        if (sysUser == null){
            throw new RuntimeException("用户不存在");
        }
        if (StringUtils.isBlank(password) ){
            throw new RuntimeException("密码为空");
        }
        // Stored values starting with "$2" are checked as BCrypt hashes, anything else by plain
        // equality.
        if (!passwordMatches(password, sysUser.getPassword())){
            throw new RuntimeException("密码输入不对");
        }

        // Expired VIP status is turned off here before the token is issued, so the returned user
        // reflects the current state.
        checkVipUser(sysUser);

        // The token is cached under the user's id, so a new sign-in replaces the previously cached
        // token for the same account.
        String token = TokenUtils.createToken(sysUser.getId(), null, sysUser.getAccountName(), sysUser.getAccountName(), sysUser.getPhone());
        //redis缓存token
        redisTemplate.opsForValue().set(String.valueOf(sysUser.getId()), token, redisExpire, TimeUnit.SECONDS);
        sysUser.setToken(token);
        return sysUser;
    }

    /**
     * Returns null when no user has this openId; no exception is thrown.
     */
    public SysUser findByOpenId(String openId) {
        return sysUserMapper.selectByOpenId(openId);
    }

    /**
     * 修改用户
     */
    public SysUser update(UserUpdateRequest request){
        // The target user must exist before the duplicate-name check runs.
        SysUser sysUser = sysUserMapper.selectOne(request.getId());
        if (Objects.isNull(sysUser)){
            throw new RuntimeException("用户不存在");
        }

        //判断用户名是否重复
        UserRequest userRequest = new UserRequest();
        userRequest.setAccountName(request.getAccountName());
        // Reuses the paging query with only accountName set to find accounts that share the
        // requested name.
        List<SysUser> sysUsers = sysUserMapper.page(userRequest);
        // No match means the name is free; Spring's BeanUtils.copyProperties copies every matching
        // property, so null fields in the request overwrite the stored values.
        if (sysUsers.size() == 0){//用户名不重复
            BeanUtils.copyProperties(request, sysUser);
            sysUser.setUpdateTime(new Date());
            sysUserMapper.update(sysUser);
            return sysUser;
        }else {
            for (int i = 0; i < sysUsers.size(); i++) {
                SysUser user = sysUsers.get(i);

                // A match that is this very user means the name is unchanged, so the update goes
                // ahead; if only other users match, the loop ends and the name is rejected.
                if (user.getId().equals(request.getId())){
                    BeanUtils.copyProperties(request, sysUser);
                    sysUser.setUpdateTime(new Date());
                    sysUserMapper.update(sysUser);
                    return sysUser;
                }
            }
           throw new RuntimeException("用户名重复");
        }
    }

    /**
     * 添加用户
     */
    public SysUser add(UserAddRequest request) {
        // Account names must be unique; the lookup happens before the length checks.
        SysUser sysUser = sysUserMapper.selectByAccountName(request.getAccountName());
        if (Objects.nonNull(sysUser)) {
            throw new RuntimeException("用户名已经存在");
        }
        // Lengths count String.length() characters: a nickname of 7 characters or an account name
        // of 12 is rejected.
        if (request.getNickname().length()>6){
            throw new RuntimeException("昵称不能超过6个字");
        }
        if (request.getAccountName().length()>11){
            throw new RuntimeException("用户名不能超过11个字");
        }

        SysUser user = new SysUser();
        // The raw password copied here is replaced on the next line by its BCrypt hash.
        BeanUtils.copyProperties(request, user);
        user.setPassword(encodePassword(request.getPassword()));
        user.setCreateTime(new Date());
        user.setUpdateTime(new Date());
        // Ids come from PrimaryIdUtils and are stored in string form; new accounts are created
        // enabled.
        user.setId(PrimaryIdUtils.getId().toString());
        user.setType("2");
        user.setEnable(true);
        sysUserMapper.save(user);

        // The row is read back by account name after saving, so the token is built from the stored
        // record.
        sysUser = sysUserMapper.selectByAccountName(request.getAccountName());

        String token = TokenUtils.createToken(sysUser.getId(), null, sysUser.getAccountName(), sysUser.getAccountName(), sysUser.getPhone());
        //redis缓存token
        redisTemplate.opsForValue().set(String.valueOf(sysUser.getId()), token, redisExpire, TimeUnit.SECONDS);
        sysUser.setToken(token);

        // VIP trial: the start is today's date string and the end comes from
        // DateUtils.getAfterDate(1); the remaining time is the difference between the two, both
        // parsed with toDateYMDHMS.
        String vipStartDate = DateUtils.toStringYMD(new Date());
        Date date = new Date();

        String vipEndDate = DateUtils.getAfterDate(1);
        //时间差
        Long vipResidueDate = DateUtils.getDifferenceTime(DateUtils.toDateYMDHMS(vipStartDate),DateUtils.toDateYMDHMS(vipEndDate));
        // The freshly saved row is reloaded by id and updated with the VIP fields, since the save
        // only wrote the basic account data.
        SysUser vipSysUser = sysUserMapper.selectOne(sysUser.getId());
        vipSysUser.setIsVip(true);
        vipSysUser.setVipResidueDate(vipResidueDate);
        vipSysUser.setVipEndDate(vipEndDate);
        vipSysUser.setUpdateTime(date);
        sysUserMapper.update(vipSysUser);

        // The in-memory copy gets the same VIP values so the caller sees what was written without
        // a further query.
        sysUser.setIsVip(true);
        sysUser.setVipResidueDate(vipResidueDate);
        sysUser.setVipEndDate(vipEndDate);
        sysUser.setUpdateTime(date);
        return sysUser;
    }

    /**
     * 账号密码注册
     */
    public SysUser addByNamePass(UserAddByNamePassRequest request) {
        // Registration needs both a free account name and a phone number that no account uses yet.
        SysUser sysUser = sysUserMapper.selectByAccountName(request.getAccountName());

        if (Objects.nonNull(sysUser)) {
            throw new RuntimeException("用户名已经存在");
        }
        // The phone lookup runs before the format check, so a malformed number that is not
        // registered still reaches the format check and is rejected there.
        SysUser sysUserPhone = sysUserMapper.selectByPhone(request.getPhone());
        if (!Objects.isNull(sysUserPhone)) {
            throw new RuntimeException("手机号已存在");
        }
        if (request.getAccountName().length()>11){
            throw new RuntimeException("用户名不能超过11个字");
        }
        if (!MobileUtil.checkPhone(request.getPhone())){
            throw new RuntimeException("手机号格式不正确");
        }

        if (!Objects.isNull(sysUserPhone)){
            throw new RuntimeException("手机号码已绑定");
        }

        // The code must equal the one sendSms stored for this phone; it is left in Redis after
        // registration.
        if (!checkSmsCode(request.getPhone(), request.getCheckCode())){
            throw new RuntimeException("验证码错误");
        }

        SysUser user = new SysUser();
        BeanUtils.copyProperties(request, user);
        user.setPassword(encodePassword(request.getPassword()));
        user.setCreateTime(new Date());
        user.setUpdateTime(new Date());
        user.setId(PrimaryIdUtils.getId().toString());
        user.setType("2");
        user.setEnable(true);
        sysUserMapper.save(user);

        log.info("添加完毕:{}", user.getId());

        // Like add, the saved row is reloaded, signed in and given the VIP trial.
        sysUser = sysUserMapper.selectByAccountName(request.getAccountName());

        String token = TokenUtils.createToken(sysUser.getId(), null, sysUser.getAccountName(), sysUser.getAccountName(), sysUser.getPhone());
        //redis缓存token
        redisTemplate.opsForValue().set(String.valueOf(sysUser.getId()), token, redisExpire, TimeUnit.SECONDS);
        sysUser.setToken(token);

        String vipStartDate = DateUtils.toStringYMD(new Date());

        Date date = new Date();

        String vipEndDate = DateUtils.getAfterDate(1);

        //时间差
        Long vipResidueDate = DateUtils.getDifferenceTime(DateUtils.toDateYMDHMS(vipStartDate),DateUtils.toDateYMDHMS(vipEndDate));
        SysUser vipSysUser = sysUserMapper.selectOne(sysUser.getId());
        vipSysUser.setIsVip(true);
        vipSysUser.setVipResidueDate(vipResidueDate);
        vipSysUser.setVipEndDate(vipEndDate);
        vipSysUser.setUpdateTime(date);
        sysUserMapper.update(vipSysUser);

        sysUser.setIsVip(true);
        sysUser.setVipResidueDate(vipResidueDate);
        sysUser.setVipEndDate(vipEndDate);
        sysUser.setUpdateTime(date);
        return sysUser;
    }

    /**
     * 发送短息
     */
    public void sendSms(String phone) {
        // The number is format-checked before any SMS is sent.
        if (!MobileUtil.checkPhone(phone)){
            throw new RuntimeException("手机号格式不正确");
        }

        // 四位验证码 1000-9999
        String code = String.valueOf(new SecureRandom().nextInt(9000) + 1000);
        // nextInt(9000) gives 0 to 8999, so adding 1000 yields a four-digit code from 1000 to
        // 9999.
        try {
            aliyunSMSUtil.sendSms(phone, code);
            // 短信验证码按手机号存 redis , 过期时间5分钟
            redisTemplate.opsForValue().set(phone, code, 5, TimeUnit.MINUTES);
        } catch (Exception e) {
            // The code is stored only after the send returns; any failure in either step surfaces
            // as this single message, and the cause is discarded.
            throw new RuntimeException("获取验证码异常");
        }
    }

    /**
     * 忘记密码
     */
    public SysUser forgotPassword(String phone) {
        //判断用户是否存在
        SysUser sysUser = sysUserMapper.selectByPhone(phone);
        // Only registered phone numbers receive a reset code, and the returned user is the one
        // found.
        if (Objects.isNull(sysUser)){
            throw new RuntimeException("用户不存在");
        }
        //发送短信
        String code = String.valueOf(new SecureRandom().nextInt(9000) + 1000);
        // Unlike sendSms, failures here are not wrapped, and the code is sent to the phone number
        // stored on the account.
        aliyunSMSUtil.sendSms(sysUser.getPhone(), code);
        // 短信验证码按手机号存 redis , 过期时间5分钟
        redisTemplate.opsForValue().set(sysUser.getPhone(), code, 5, TimeUnit.MINUTES);
        return sysUser;
    }

    /**
     * 微信免密登录
     */
    public SysUser loginByOpenId(String openId) {
      // Sign-in without a password: any caller holding a registered openId receives a token.
      SysUser sysUser = sysUserMapper.selectByOpenId(openId);
        if (Objects.isNull(sysUser)){
            throw new RuntimeException("用户不存在");
        }
        checkVipUser(sysUser);
        String token = TokenUtils.createToken(sysUser.getId(), null, sysUser.getAccountName(), sysUser.getAccountName(), sysUser.getPhone());
        //redis缓存token
        redisTemplate.opsForValue().set(String.valueOf(sysUser.getId()), token, redisExpire, TimeUnit.SECONDS);
        sysUser.setToken(token);
        return sysUser;
    }

    /**
     * 手机号登录
     */
    public SysUser loginBySms(String phone, String checkCode,String openId) {
        if (!MobileUtil.checkPhone(phone)){
            throw new RuntimeException("手机号格式不正确");
        }

        // The code is checked before the account lookup, so an unknown phone with a valid code
        // leads to automatic registration.
        if (!checkSmsCode(phone, checkCode)){
            throw new RuntimeException("验证码错误");
        }

        SysUser sysUser = sysUserMapper.selectByPhone(phone);

        // Unknown phone numbers are registered on the spot; the account name is "用户" plus the full
        // number.
        if (Objects.isNull(sysUser)){
            // 用户不存在，自动注册（添加用户）
            sysUser = new SysUser();
            sysUser.setId(PrimaryIdUtils.getId().toString());
            sysUser.setPhone(phone);
            sysUser.setOpenId(openId);
            sysUser.setType("2");
            sysUser.setEnable(true);
            sysUser.setCreateTime(new Date());
            sysUser.setUpdateTime(new Date());
            sysUser.setNewUser(true); // 标记为新用户

            // 设置默认用户名（使用手机号）和昵称（使用手机号后四位）
            sysUser.setAccountName("用户" + phone);
            // substring(7) keeps the characters after the seventh: for "13800001234" the nickname
            // ends in "1234"; a number shorter than 7 characters would throw, but checkPhone runs
            // first.
            sysUser.setNickname("用户" + phone.substring(7));
            sysUser.setGender("1");
            sysUser.setLocation("未知");
            sysUser.setNation("中国");
            sysUser.setLogoPath("https://portal.example/static/newUser.jpg"); // 默认头像
            
            // Saved first, then reloaded by id and updated with the VIP trial, the same pattern
            // add uses.
            sysUserMapper.save(sysUser);


            String vipStartDate = DateUtils.toStringYMD(new Date());
            String vipEndDate = DateUtils.getAfterDate(1);

            //时间差
            Long vipResidueDate = DateUtils.getDifferenceTime(DateUtils.toDateYMDHMS(vipStartDate),DateUtils.toDateYMDHMS(vipEndDate));

            sysUser.setIsVip(true);
            sysUser.setVipResidueDate(vipResidueDate);
            sysUser.setVipEndDate(vipEndDate);

            SysUser vipSysUser = sysUserMapper.selectOne(sysUser.getId());
            vipSysUser.setIsVip(true);
            vipSysUser.setVipResidueDate(vipResidueDate);
            vipSysUser.setVipEndDate(vipEndDate);
            vipSysUser.setUpdateTime(new Date());

            sysUserMapper.update(vipSysUser);
        }else {
                // 用户已存在，更新openId
                if (StringUtils.isNotBlank(openId)) {
                    // An existing user's openId is replaced only when a non-blank one is supplied;
                    // a blank openId leaves the stored binding unchanged.
                    sysUser.setOpenId(openId);
                    sysUser.setUpdateTime(new Date());
                    sysUserMapper.update(sysUser);
                }
                sysUser.setNewUser(false); // 标记为已有用户
        }

        // New accounts pass through here too, so their remaining VIP time is recomputed against
        // the current moment.
        checkVipUser(sysUser);

        String token = TokenUtils.createToken(sysUser.getId(), null, sysUser.getAccountName(), sysUser.getAccountName(), sysUser.getPhone());
        //redis缓存token
        redisTemplate.opsForValue().set(String.valueOf(sysUser.getId()), token, redisExpire, TimeUnit.SECONDS);
        sysUser.setToken(token);

        // Deleting the code after a successful sign-in stops the same code from being used again.
        redisTemplate.delete(phone);

        return sysUser;
    }

    /**
     * 微信小程序手机号+登录 Code 登录接口
     * 使用 phoneCode（手机号凭证）和 loginCode（登录凭证）获取用户手机号和 OpenId
     * @param phoneCode 微信小程序的手机号凭证，来自 getPhoneNumber 事件
     * @param loginCode 微信登录凭证，来自 wx.login()
     * @return 用户信息
     */
    public SysUser loginByWxPhoneNumber(String phoneCode, String loginCode) {
        // Everything inside is wrapped by the catch below, so even the blank-phone check surfaces
        // as "微信手机号登录失败: 获取手机号失败".
        try {
            // 获取微信小程序配置
            String appId = getWxMiniProgramAppId();
            String appSecret = getWxMiniProgramAppSecret();
            
            // 调用微信API获取手机号和 OpenId
            JSONObject wxResult = WxPhoneNumberUtils.getPhoneNumberAndOpenId(
                    appId, appSecret, phoneCode, loginCode);
            // getPhoneNumberAndOpenId returns camel-case keys "phoneNumber" and "openId"; both
            // must be non-blank to continue.
            String phoneNumber = wxResult.getString("phoneNumber");
            String wxOpenId = wxResult.getString("openId");
            
            if (StringUtils.isBlank(phoneNumber)) {
                throw new RuntimeException("获取手机号失败");
            }
            if (StringUtils.isBlank(wxOpenId)) {
                throw new RuntimeException("获取openId失败");
            }
            
            log.info("微信获取到手机号: {}, openId: {}", phoneNumber, wxOpenId);
            
            // 查询用户是否存在
            SysUser sysUser = sysUserMapper.selectByPhone(phoneNumber);
            
            // Same automatic registration and VIP trial as loginBySms, keyed by the phone number
            // WeChat reports.
            if (Objects.isNull(sysUser)) {
                // 用户不存在，自动注册（添加用户）
                sysUser = new SysUser();
                sysUser.setId(PrimaryIdUtils.getId().toString());
                sysUser.setPhone(phoneNumber);
                sysUser.setOpenId(wxOpenId);
                sysUser.setType("2");
                sysUser.setEnable(true);
                sysUser.setCreateTime(new Date());
                sysUser.setUpdateTime(new Date());
                sysUser.setNewUser(true); // 标记为新用户

                // 设置默认用户名（使用手机号）和昵称（使用手机号后四位）
                sysUser.setAccountName("用户" + phoneNumber);
                sysUser.setNickname("用户" + phoneNumber.substring(7));
                sysUser.setGender("1");
                sysUser.setLocation("未知");
                sysUser.setNation("中国");
                sysUser.setLogoPath("https://portal.example/static/newUser.jpg"); // 默认头像
                
                sysUserMapper.save(sysUser);

                // 赠送会员
                String vipStartDate = DateUtils.toStringYMD(new Date());
                String vipEndDate = DateUtils.getAfterDate(1);

                //时间差
                Long vipResidueDate = DateUtils.getDifferenceTime(DateUtils.toDateYMDHMS(vipStartDate),DateUtils.toDateYMDHMS(vipEndDate));

                sysUser.setIsVip(true);
                sysUser.setVipResidueDate(vipResidueDate);
                sysUser.setVipEndDate(vipEndDate);

                SysUser vipSysUser = sysUserMapper.selectOne(sysUser.getId());
                vipSysUser.setIsVip(true);
                vipSysUser.setVipResidueDate(vipResidueDate);
                vipSysUser.setVipEndDate(vipEndDate);
                vipSysUser.setUpdateTime(new Date());

                sysUserMapper.update(vipSysUser);
            } else {
                // 用户已存在，绑定openId
                sysUser.setOpenId(wxOpenId);
                // For an existing account the WeChat openId always overwrites the stored one, even
                // if it was bound elsewhere before.
                sysUser.setUpdateTime(new Date());
                sysUserMapper.update(sysUser);
                sysUser.setNewUser(false); // 标记为已有用户
            }

            // VIP status is refreshed before the token is created, as in the other sign-in paths.
            checkVipUser(sysUser);

            String token = TokenUtils.createToken(sysUser.getId(), null, sysUser.getAccountName(), sysUser.getAccountName(), sysUser.getPhone());
            //redis缓存token
            redisTemplate.opsForValue().set(String.valueOf(sysUser.getId()), token, redisExpire, TimeUnit.SECONDS);
            sysUser.setToken(token);

            return sysUser;
        } catch (Exception e) {
            log.error("微信手机号登录失败", e);
            // Only the message is kept in the rethrown exception; the full stack trace is logged
            // just above.
            throw new RuntimeException("微信手机号登录失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取微信小程序配置
     */
    public String getWxMiniProgramAppId(){
        // Plain getters for the injected configuration, used by the WeChat sign-in methods instead
        // of reading the fields directly.
        return wxMiniProgramAppId;
    }
    
    public String getWxMiniProgramAppSecret(){
        return wxMiniProgramAppSecret;
    }
    
    /**
     * 获取微信APP的AppId和Secret
     */
    public String getWxAppAppId(){
        return wxAppId;
    }
    
    public String getWxAppAppSecret(){
        return wxAppSecret;
    }
    
    /**
     * 微信APP登录
     * @param code 微信登录凭证
     * @param avatarUrl 微信头像URL（可选）
     * @param nickName 微信昵称（可选）
     * @return 用户信息（如果用户不存在则返回null）
     */
    public SysUser loginByWxApp(String code, String avatarUrl, String nickName) {
        // Sign-in for the mobile app: it never creates an account, so the caller must handle a
        // null result.
        try {
            // 获取微信APP配置
            String appId = getWxAppAppId();
            String appSecret = getWxAppAppSecret();
            
            // 调用微信API获取OpenId
            JSONObject wxResult = WxPhoneNumberUtils.getOpenIdByCode(
                    appId, appSecret, code);
            // getOpenIdByCode reports lower-case keys "openid" and "unionid", unlike the
            // camel-case keys of getPhoneNumberAndOpenId; unionId is only logged.
            String wxOpenId = wxResult.getString("openid");
            String unionId = wxResult.getString("unionid"); // 可选，如果绑定了微信开放平台则有值
            
            if (StringUtils.isBlank(wxOpenId)) {
                throw new RuntimeException("获取openId失败");
            }
            
            log.info("APP微信登录获取到 openId: {}, unionId: {}", wxOpenId, unionId);
            
            // 通过openId查询用户
            SysUser sysUser = sysUserMapper.selectByOpenId(wxOpenId);
            
            // 如果用户不存在，返回null
            if (Objects.isNull(sysUser)) {
                // An unknown openId returns null rather than throwing, so the catch below is not
                // reached for this case.
                return null;
            }
            
            // 如果提供了头像和昵称，更新用户信息
            if (StringUtils.isNotBlank(avatarUrl) || StringUtils.isNotBlank(nickName)) {
                // Each of avatar and nickname is updated only when non-blank, and the row is
                // written once if either changed.
                if (StringUtils.isNotBlank(avatarUrl)) {
                    sysUser.setLogoPath(avatarUrl);
                }
                if (StringUtils.isNotBlank(nickName)) {
                    sysUser.setNickname(nickName);
                }
                sysUser.setUpdateTime(new Date());
                sysUserMapper.update(sysUser);
            }
            
            // The VIP check and token caching match the other sign-in paths.
            checkVipUser(sysUser);
            
            // 生成token
            String token = TokenUtils.createToken(sysUser.getId(), null, sysUser.getAccountName(), sysUser.getAccountName(), sysUser.getPhone());
            //redis缓存token
            redisTemplate.opsForValue().set(String.valueOf(sysUser.getId()), token, redisExpire, TimeUnit.SECONDS);
            sysUser.setToken(token);
            
            return sysUser;
        } catch (Exception e) {
            log.error("APP微信登录失败", e);
            throw new RuntimeException("APP微信登录失败: " + e.getMessage());
        }
    }
    
    /**
     * 微信小程序登录（使用登录凭证 code）
     * @param code 微信小程序的登录凭证，来自 wx.login()
     * @param phoneCode 微信小程序的手机号凭证，来自 getPhoneNumber 事件
     * @return 用户信息
     */
    public SysUser loginByWxMini(String code, String phoneCode) {
        // Same flow as loginByWxPhoneNumber with the parameter order swapped: code is the login
        // code and phoneCode the phone credential.
        try {
            // 获取微信小程序配置
            String appId = getWxMiniProgramAppId();
            String appSecret = getWxMiniProgramAppSecret();
            
            // 调用微信API，使用 phoneCode 获取手机号，使用 code 获取 OpenId
            JSONObject wxResult = WxPhoneNumberUtils.getPhoneNumberAndOpenId(
                    appId, appSecret, phoneCode, code);
            String phoneNumber = wxResult.getString("phoneNumber");
            String wxOpenId = wxResult.getString("openId");
            // unionId is read only for the log line below and is not stored.
            String unionId = wxResult.getString("unionId"); // 可选，如果绑定了微信开放平台则有值
            
            if (StringUtils.isBlank(phoneNumber)) {
                throw new RuntimeException("获取手机号失败");
            }
            if (StringUtils.isBlank(wxOpenId)) {
                throw new RuntimeException("获取openId失败");
            }
            
            log.info("小程序微信登录获取到 手机号: {}, openId: {}, unionId: {}", phoneNumber, wxOpenId, unionId);
            
            // 查询用户是否存在
            SysUser sysUser = sysUserMapper.selectByPhone(phoneNumber);
            
            if (Objects.isNull(sysUser)) {
                // 用户不存在，自动注册（添加用户）
                sysUser = new SysUser();
                sysUser.setId(PrimaryIdUtils.getId().toString());
                sysUser.setPhone(phoneNumber);
                sysUser.setOpenId(wxOpenId);
                sysUser.setType("2");
                sysUser.setEnable(true);
                sysUser.setCreateTime(new Date());
                sysUser.setUpdateTime(new Date());
                sysUser.setNewUser(true); // 标记为新用户

                // 设置默认用户名（使用手机号）和昵称（使用手机号后四位）
                sysUser.setAccountName("用户" + phoneNumber);
                sysUser.setNickname("用户" + phoneNumber.substring(7));
                sysUser.setGender("1");
                sysUser.setLocation("未知");
                sysUser.setNation("中国");
                sysUser.setLogoPath("https://portal.example/static/newUser.jpg"); // 默认头像
                
                sysUserMapper.save(sysUser);

                // 赠送会员
                String vipStartDate = DateUtils.toStringYMD(new Date());
                String vipEndDate = DateUtils.getAfterDate(1);

                //时间差
                Long vipResidueDate = DateUtils.getDifferenceTime(DateUtils.toDateYMDHMS(vipStartDate),DateUtils.toDateYMDHMS(vipEndDate));

                sysUser.setIsVip(true);
                sysUser.setVipResidueDate(vipResidueDate);
                sysUser.setVipEndDate(vipEndDate);

                SysUser vipSysUser = sysUserMapper.selectOne(sysUser.getId());
                vipSysUser.setIsVip(true);
                vipSysUser.setVipResidueDate(vipResidueDate);
                vipSysUser.setVipEndDate(vipEndDate);
                vipSysUser.setUpdateTime(new Date());

                sysUserMapper.update(vipSysUser);
            } else {
                // 用户已存在，绑定openId
                sysUser.setOpenId(wxOpenId);
                sysUser.setUpdateTime(new Date());
                sysUserMapper.update(sysUser);
                sysUser.setNewUser(false); // 标记为已有用户
            }

            checkVipUser(sysUser);

            String token = TokenUtils.createToken(sysUser.getId(), null, sysUser.getAccountName(), sysUser.getAccountName(), sysUser.getPhone());
            //redis缓存token
            redisTemplate.opsForValue().set(String.valueOf(sysUser.getId()), token, redisExpire, TimeUnit.SECONDS);
            sysUser.setToken(token);

            return sysUser;
        } catch (Exception e) {
            log.error("小程序微信登录失败", e);
            throw new RuntimeException("小程序微信登录失败: " + e.getMessage());
        }
    }

    /**
     * 手机号绑定
     */
    public SysUser bindPhone(String id, String phone, String checkCode){
        // The checks run in order: the user exists, the phone is well formed, no account holds the
        // phone yet, then the SMS code.
        SysUser sysUser = sysUserMapper.selectOne(id);
        if (Objects.isNull(sysUser)){
            throw new RuntimeException("用户不存在");
        }

        if (!MobileUtil.checkPhone(phone)){
            throw new RuntimeException("手机号格式不正确");
        }

        SysUser sysUserPhone = sysUserMapper.selectByPhone(phone);
        if (!Objects.isNull(sysUserPhone)) {
            throw new RuntimeException("手机号码已绑定");
        }

        // Because the phone must be unbound, the code has to have come from sendSms, which does
        // not require a registered number.
        if (!checkSmsCode(phone, checkCode)){
            throw new RuntimeException("验证码错误");
        }
        Date date = new Date();
        sysUser.setPhone(phone);
        sysUser.setUpdateTime(date);
        sysUserMapper.update(sysUser);

        // The used code is removed so it cannot bind or verify again.
        redisTemplate.delete(phone);
        return sysUser;
    }

    /**
     * 通过手机号重置密码
     * @param phone
     * @param password
     * @param checkCode
     */
    public SysUser forgotPasswordByPhone(String phone,String password,String checkCode){
        // Resetting needs a registered phone and the code sent by forgotPassword or sendSms.
        SysUser sysUser = sysUserMapper.selectByPhone(phone);
        if (Objects.isNull(sysUser)){
            throw new RuntimeException("用户不存在");
        }
        if (!checkSmsCode(phone, checkCode)){
            throw new RuntimeException("验证码错误");
        }

        Date date = new Date();
        // The new password is stored as a BCrypt hash; the code is removed from Redis afterwards.
        sysUser.setPassword(encodePassword(password));
        sysUser.setUpdateTime(date);
        sysUserMapper.update(sysUser);
        redisTemplate.delete(phone);
        return sysUser;
    }

    /**
     * 更改微信的OpenId
     * @param id 用户id
     * @param newOpenId 新的微信openId
     * @return
     */
    public SysUser changeOpenId(String id, String newOpenId){
        // Blank id or openId is rejected before any query runs.
        if (StringUtils.isBlank(id) || StringUtils.isBlank(newOpenId)) {
            throw new RuntimeException("用户id和新的openId不能为空");
        }

        // 检查新的openId是否已经被其他用户绑定
        SysUser exist = sysUserMapper.selectByOpenId(newOpenId);
        // Any existing owner blocks the change, including this same user re-binding an openId it
        // already holds.
        if (exist != null) {
            throw new RuntimeException("该微信已绑定");
        }

        // 根据用户id更新openId
        SysUser sysUser = sysUserMapper.selectOne(id);
        if (sysUser == null) {
            throw new RuntimeException("用户不存在");
        }

        sysUser.setOpenId(newOpenId);
        sysUser.setUpdateTime(new Date());
        sysUserMapper.update(sysUser);
        return sysUser;
    }

    /**
     * 校验发送到该手机号的短信验证码
     */
    private boolean checkSmsCode(String phone, String checkCode) {
        // Blank input never matches, so an empty stored code cannot match an empty submitted code.
        if (StringUtils.isBlank(phone) || StringUtils.isBlank(checkCode)) {
            return false;
        }
        String checkCodeRedis = redisTemplate.opsForValue().get(phone);
        // The code stays in Redis after this check; callers that consume it delete the phone key
        // themselves.
        return StringUtils.isNotBlank(checkCodeRedis) && StringUtils.equals(checkCodeRedis, checkCode);
    }

    /**
     * 密码只存BCrypt哈希
     */
    private String encodePassword(String password) {
        // BCrypt adds a random salt, so encoding the same password twice gives different hashes;
        // comparison must go through passwordMatches.
        return password == null ? null : passwordEncoder.encode(password);
    }

    /**
     * 校验密码：BCrypt哈希按哈希比对，之前存下的明文密码按原样比对
     */
    private boolean passwordMatches(String password, String storedPassword) {
        // BCrypt hashes begin with "$2" (for example "$2a$10$..."), so this prefix decides between
        // hash matching and plain comparison.
        if (StringUtils.startsWith(storedPassword, "$2")) {
            return passwordEncoder.matches(password, storedPassword);
        }
        // Older plain-text passwords are compared as stored; a null stored value never matches a
        // non-blank password.
        return StringUtils.equals(password, storedPassword);
    }

    /**
     * 判断是不是vip用户
     */
    private void checkVipUser(SysUser sysUser) {
        // BooleanUtils.isTrue treats null as false, so a user with no VIP flag falls to the else
        // branch and ends with isVip false.
        if (BooleanUtils.isTrue(sysUser.getIsVip())) {
            Date date = new Date();
            String vipEndDateStr = sysUser.getVipEndDate();
            Date vipEndDate = DateUtils.toDateYMDHMS(vipEndDateStr);
            // Date.compareTo returns 1 or 0 when the end is now or later, so VIP stays on up to
            // and including the end instant; the remaining time is measured from now.
            if (vipEndDate.compareTo(date) == 1 || vipEndDate.compareTo(date) == 0) {
                //剩余天数
                Long vipResidueDate = DateUtils.getDifferenceTime(date, vipEndDate);
                sysUser.setVipResidueDate(vipResidueDate);
            } else {
                // 会员已过期
                sysUser.setIsVip(false);
            }
        } else {
            // Normalises a null flag to false so callers always get an explicit value.
            sysUser.setIsVip(false);
        }
    }

    /**
     * 删除用户
     */
    public SysUser delete(UserRemoveRequest user){
        // Deletion with verification: the SMS code must match the phone stored on the account, not
        // one supplied in the request.
        SysUser sysUser = sysUserMapper.selectOne(user.getId());
        if (Objects.isNull(sysUser)){
            throw new RuntimeException("用户不存在");
        }

        if (!checkSmsCode(sysUser.getPhone(), user.getCheckCode())){
            throw new RuntimeException("验证码错误");
        }

        // The row is deleted by the request id, and the user read before deletion is returned.
        sysUserMapper.delete(user.getId());
        return sysUser;
    }

    /**
     * 删除用户（不需要短信验证）
     */
    public SysUser deleteNotCheck(UserRemoveNotCheckRequest user){
        // Same as delete but with no SMS check; only existence of the id is required.
        SysUser sysUser = sysUserMapper.selectOne(user.getId());
        if (Objects.isNull(sysUser)){
            throw new RuntimeException("用户不存在");
        }

        sysUserMapper.delete(user.getId());
        return sysUser;
    }

    /**
     * 查询一个用户
     */
    public SysUser get(String id){
        // Lookup that throws for an unknown id and refreshes VIP status and remaining time before
        // returning; the change is not written back to the database.
        SysUser sysUser = sysUserMapper.selectOne(id);
        if (Objects.isNull(sysUser)){
            throw new RuntimeException("用户不存在");
        }
        checkVipUser(sysUser);
        return sysUser;
    }
}
