/*
 * Creates and reads HS512-signed JWTs that carry user claims keyed by TokenEnum strings. All the
 * methods are static and share a signing secret, which Spring injects through an instance setter.
 * Tokens are therefore valid only after this component has been created. createToken returns
 * "Bearer " followed by the compact JWT. The parsing methods strip that prefix, return null claims
 * on any failure, and treat null claims as expired.
 */
package com.evdelia.portal.config.interceptor;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class TokenUtils {
    private static final Logger log = LoggerFactory.getLogger(TokenUtils.class);

    private static String header = "Authorization";
    private static String prefix = "Bearer";
    private static String secret;
    /**
     * 30 days × 24 h × 3600 s × 1000 ms = 2592000000 ms; the L suffix is needed because the value
     * exceeds int range.
     */
    private static long expiration = 2592000000L;  //30天  对应的毫秒是   2592000000

    /**
     * 获取真实token
     */
    public static String getOriginalToken(String token) {
        // A blank or null token returns the empty string; otherwise as many leading characters as
        // prefix has (six) are dropped.
        String tokenStr = "";
        if (StringUtils.isNotBlank(token)) {
            tokenStr = token.substring(prefix.length());
        }
        return tokenStr;
    }

    /**
     * 创建 token jwt效验
     *
     * @param userId       用户id
     * @param departmentId 组织编码
     * @param name         用户名
     * @param account      用户企业账号
     * @param phone        用户手机号
     */
    public static String createToken(String userId, String departmentId, String name, String account, String phone) {
        final long nowMillis = System.currentTimeMillis();
        Map<String, Object> claims = new HashMap<String, Object>();
        // Claim keys are token_user_id, departmentId, token_name, token_account and token_phone,
        // and the account is also the JWT subject.
        claims.put(TokenEnum.TOKEN_USER_ID.getMessage(), userId);
        claims.put(TokenEnum.TOKEN_DEPARTMENT_ID.getCode(), departmentId);
        claims.put(TokenEnum.TOKEN_NAME.getMessage(), name);
        claims.put(TokenEnum.TOKEN_ACCOUNT.getMessage(), account);
        claims.put(TokenEnum.TOKEN_PHONE.getMessage(), phone);
        JwtBuilder builder = Jwts.builder()
                .setClaims(claims).setSubject(account)
                .setIssuedAt(new Date(nowMillis))
                .setExpiration(generateExpirationDate(nowMillis))
                .signWith(SignatureAlgorithm.HS512, secret);
        // The result has the form "Bearer <jwt>", which getClaimsFromToken and getUserId expect to
        // receive.
        return prefix.concat(" ") + builder.compact();
    }

    /**
     * 签名密钥取自配置 token.secret
     */
    @Value("${token.secret}")
    public void setSecret(String secret) {
        TokenUtils.secret = secret;
    }

    private static Date generateExpirationDate(long timeMillis) {
        return new Date(timeMillis + expiration);
    }

    /**
     * 判断token是否超期
     */
    public static boolean isTokenExpired(String token) {
        Date expiredDate = getExpiredDateFromToken(token);
        // Null claims count as expired; jjwt also raises an error while parsing a token whose
        // expiration has passed, so such a token reaches here as null.
        return expiredDate == null ? true : expiredDate.before(new Date());
    }

    /**
     * 获取token超期时间
     */
    private static Date getExpiredDateFromToken(String token) {
        Claims claims = getClaimsFromToken(token);
        return claims == null ? null : claims.getExpiration();
    }

    /**
     * 获取token信息
     */
    public static Claims getClaimsFromToken(String token) {
        Claims claims = null;
        try {
            // replaceAll takes a regex and removes every occurrence of "Bearer ", so both prefixed
            // and bare tokens parse.
            token = token.replaceAll("Bearer ", "");
            claims = Jwts.parser().setSigningKey(secret).parseClaimsJws(token).getBody();
        } catch (Exception e) {
            log.info("JWT格式验证失败");
        }
        return claims;
    }

    /**
     * 获取主键id
     */
    public static String getUserId(){
        // 获取request对象
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = servletRequestAttributes.getRequest();
        String token = request.getHeader(header);
        try {
            // Null claims make the get call fail, which is turned into a RuntimeException with a
            // fixed message.
            Claims claims = getClaimsFromToken(token);
            return (String) claims.get(TokenEnum.TOKEN_USER_ID.getMessage());
        } catch (Exception e) {
            throw new RuntimeException("获取用户主键失败");
        }
    }


    /**
     * Creates a token for user "1" and prints it along with the user id read back from it.
     */
    public static void main(String[] args) {
        String userid = "1";
        String token = TokenUtils.createToken(userid, null, null, "13000000000", "13000000000");
        System.out.println(token);
        Claims claims = getClaimsFromToken(token);
        String user = (String) claims.get(TokenEnum.TOKEN_USER_ID.getMessage());
        System.out.println(user);
    }

}
