/*
 * Wraps every method of classes in the controller package with a login check, at order 1 among
 * aspects. Classes carrying LoginClassAnnotation skip the check; otherwise the request URI is
 * matched against IGNORE_PATHS, then the Authorization header is parsed through TokenUtils into
 * claims whose user id must exist as a Redis key. Each accepted request resets that key's expiry,
 * so a session lasts two hours from its last checked call. Failures are thrown as RuntimeException
 * with a message, and the controller method is not invoked.
 */
package com.evdelia.portal.config.interceptor;

import io.jsonwebtoken.Claims;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
@Order(1)
public class LoginInterceptor {

    /**
     * slf4j 日志
     */
    private static final Logger log = LoggerFactory.getLogger(LoginInterceptor.class);

    /**
     * token header
     */
    private static String header = "Authorization";

    /**
     * Idle time per session in seconds: 7200 s is two hours.
     */
    private static long redisExpire = 7200;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * 切面表达式
     */
    @Pointcut("execution(* com.evdelia.portal.controller.*.*(..))")
    public void loginClassAspect() {
    }

    @Around("loginClassAspect()")
    public Object interceptException(ProceedingJoinPoint joinPoint) throws Throwable {

        String userId = "";
        // Only a class-level annotation exempts the call; annotations on the method itself are not
        // looked at.
        if (!joinPoint.getTarget().getClass().isAnnotationPresent(LoginClassAnnotation.class)) {
            // The request comes from the holder bound to the current thread, so this relies on
            // running within a servlet request.
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();

            String contextPath = request.getRequestURI();

            String token = request.getHeader(header);

            // Logs only whether a token is present, never its value.
            log.info("请求URI : " + contextPath + ", token present : " + StringUtils.isNotBlank(token));
            // Match is exact on the whole URI: a request to /api/user/add/ with a trailing slash
            // does not equal /api/user/add and is checked.
            if (IGNORE_PATHS.contains(contextPath)) {
                return joinPoint.proceed();
            }

            // token为空说明未登录
            if (StringUtils.isBlank(token)) {
                // A missing or blank header ends here before any parsing.
                throw new RuntimeException("未登录");
            }
            // 解析token
            String originalToken = TokenUtils.getOriginalToken(token);
            Claims claims = TokenUtils.getClaimsFromToken(originalToken);
            if (Objects.isNull(claims)) {
                throw new RuntimeException("验证失败，请重新登录后使用");
            }
            // String.valueOf turns a missing claim into the text null, which is then looked up as
            // a Redis key.
            userId = String.valueOf(claims.get(TokenEnum.TOKEN_USER_ID.getMessage()));
            // 查询redis 判断key是否存在
            if (!redisTemplate.hasKey(userId)) {
                throw new RuntimeException("会话超时，请重新登录");
            }
            // 刷新过期时间
            redisTemplate.expire(userId, redisExpire, TimeUnit.SECONDS);
        }
        // Reached by exempt classes and by requests that passed every check; the controller's
        // result or exception passes through unchanged.
        return joinPoint.proceed();
    }


    /**
     * 不需要token校验的请求路径
     */
    public static final List<String> IGNORE_PATHS = new ArrayList<>();

    static {
        // Entries must equal getRequestURI output, including any servlet context path, because the
        // check uses exact list membership.
        IGNORE_PATHS.add("/api/file/upload");
        IGNORE_PATHS.add("/api/user/add");
        IGNORE_PATHS.add("/api/user/hello");
        IGNORE_PATHS.add("/api/user/findByOpenId");
        IGNORE_PATHS.add("/api/user/addByNamePass");

        IGNORE_PATHS.add("/api/video/list");

        IGNORE_PATHS.add("/api/wxpay/notify");
        IGNORE_PATHS.add("/api/wxpay/miniprogramNotify");
    }

}
