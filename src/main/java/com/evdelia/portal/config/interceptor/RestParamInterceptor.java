/*
 * Spring AOP aspect that wraps each method carrying one of five request-mapping annotations inside
 * a @RestController type. It collects the call's arguments by parameter name and logs them under a
 * fresh random UUID. It then rejects SQL-like keywords and special characters by throwing
 * GlobalException, and only after that lets the method run. Checking serializes each argument to
 * JSON, walks it recursively, splits leaf values into space-separated tokens and matches them
 * against the static lists in SensitiveWordsConfig. Servlet request, response and multipart
 * arguments are left out of both logging and checking, and @Order(0) gives this aspect high
 * precedence among ordered aspects.
 */
package com.evdelia.portal.config.interceptor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evdelia.portal.exception.GlobalException;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 参数校验控制层拦截器
 */
@SuppressWarnings("ALL")
@Aspect
@Component
@Order(0)
public class RestParamInterceptor {

    private static final Logger log = LoggerFactory.getLogger(RestParamInterceptor.class);

    /**
     * Spring injects a proxy that resolves to the current thread's request, so this singleton
     * aspect can read per-call headers.
     */
    @Autowired
    private HttpServletRequest request;

    @Pointcut("within(@org.springframework.web.bind.annotation.RestController *)")
    public void anyControllerPointcut() {
    }

    /**
     * Matches only methods that themselves carry one of the five mapping annotations; a mapping
     * placed only on the class does not match.
     */
    @Pointcut("execution(@org.springframework.web.bind.annotation.RequestMapping * *(..)) || "
            + "execution(@org.springframework.web.bind.annotation.GetMapping * *(..)) || "
            + "execution(@org.springframework.web.bind.annotation.PostMapping * *(..)) || "
            + "execution(@org.springframework.web.bind.annotation.PutMapping * *(..)) || "
            + "execution(@org.springframework.web.bind.annotation.DeleteMapping * *(..))")
    public void anyMethodPointcut() {
    }

    @SuppressWarnings("ConstantConditions")
    @Around ("anyControllerPointcut() && anyMethodPointcut()")
    public Object interceptException(ProceedingJoinPoint joinPoint) throws Throwable {
        long startTime = System.currentTimeMillis();
        // 获取方法签名
        Signature signature = joinPoint.getSignature();

        // Parameter names come from the method signature and are paired with the argument values
        // by index in the loop below.
        String[] paramNames = ((MethodSignature) signature).getParameterNames();
        // 获取参数数据
        Object[] paramValues = joinPoint.getArgs();
        // The loop indexes both arrays with the same counter, so differing lengths are rejected up
        // front with IllegalArgumentException.
        Validate.isTrue(paramValues.length == paramNames.length);
        // The first map holds string forms for the log line and the second holds raw objects for
        // checking; both are HashMaps, so the logged order is not declaration order.
        Map<String, Object> name2Values = Maps.newHashMap();
        Map<String, Object> name2ValueObjects = Maps.newHashMap();
        for (int i = 0; i < paramNames.length; i++) {
            if ((paramValues[i] instanceof ServletRequest) || (paramValues[i] instanceof ServletResponse)
                    || (paramValues[i] instanceof MultipartFile))
                continue;

            // paramValue2String never returns null, which the Joiner at 91 relies on because
            // Guava's map joiner rejects null values.
            name2Values.put(paramNames[i], paramValue2String(paramValues[i]));
            name2ValueObjects.put(paramNames[i], paramValues[i]);
        }


        // 生成请求唯一标识
        String uuid = UUID.randomUUID().toString();

        // For arguments id="7" and q="x" this yields "id:7;q:x" or "q:x;id:7", depending on hash
        // order.
        String args = Joiner.on(';').withKeyValueSeparator(":").join(name2Values);

        // The same uuid is passed to the check so that a rejection log line can be matched to this
        // start line.
        log.info("Start action: {}, uuid: {}, Args => {}", signature.toShortString(), uuid, args);

        // 校验入参，不合法时抛出 GlobalException
        checkIllegalCharacter(name2ValueObjects, uuid);

        // 执行方法
        Object returnValue = joinPoint.proceed();
        // 结束时间
        long endTime = System.currentTimeMillis();
        String consumeTime = ((endTime - startTime) / 60) + "";
        // 反射获取类名和方法名
        String className = joinPoint.getTarget().getClass().getName();
        String methodName = signature.getName();
        // 获取注解对象
        ApiOperation apilog = ((MethodSignature) signature)
                .getMethod().getAnnotation(ApiOperation.class);


        // 获取用户ip地址
        String ipAddr = this.getIp(request);
        // The controller's result is returned unchanged, and exceptions thrown by the check or by
        // proceed propagate to the caller.
        return returnValue;


    }

    /**
     * Tries X-Real-IP, X-Forwarded-For, Proxy-Client-IP and WL-Proxy-Client-IP in turn, moving on
     * whenever the value is blank or "unknown" in any case, and falls back to the socket's remote
     * address; a header value is returned as is, including a comma-separated list.
     */
    private String getIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Real-IP");
        if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("X-Forwarded-For");
        }

        if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }

        if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }

        if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }

        return ip;
    }


    /**
     * Null becomes "", a String is kept as is, and any other object is rendered reflectively in
     * SIMPLE_STYLE, which lists field values without field names or the class name.
     */
    private String paramValue2String(Object paramValue) {
        if (paramValue == null)
            return "";

        if (paramValue instanceof String)
            return paramValue.toString();

        return ToStringBuilder.reflectionToString(paramValue, ToStringStyle.SIMPLE_STYLE);
    }

    /**
     * 校验入参是否合法,不合法抛异常
     *
     * @param name2Values 入参的map,key值为参数名,value为参数值
     */

    private void checkIllegalCharacter(Map<String, Object> name2Values, String uuid) {
        String value;
        for (String name : name2Values.keySet()) {
            Object obj = name2Values.get(name);

            // These names are skipped whatever the argument's type is.
            if ("request".equalsIgnoreCase(name) || "response".equalsIgnoreCase(name)) {
                continue;
            }

            // 如果value为数组且是MultipartFile 类型,不需要处理
            if (null != obj && obj.getClass().isArray()) {
                Object[] values = (Object[]) obj;
                // Only the first element is inspected, so an array counts as a file array when it
                // starts with a MultipartFile.
                if (values.length > 0 && values[0] instanceof MultipartFile) continue;
            }

            //判断如果该参数为文件，则不判断
            if (obj instanceof MultipartFile) {
                continue;
            }
            if (obj == null) {
                continue;
            }
            //非文件和null值，检查安全字符
            try {
                // Longs become their decimal text and Strings stay raw; anything else is
                // serialized by fastjson, so a DTO turns into "{...}" and is checked field by
                // field.
                if (obj instanceof String) {
                    value = (String) obj;
                } else if (obj instanceof Long) {
                    value = String.valueOf(obj);
                } else {
                    value = JSONObject.toJSONString(obj);
                }
            } catch (Exception e) {
                //解析参数异常,不合法
                throw new RuntimeException(uuid);
            }
            //空值不校验
            if (StringUtils.isEmpty(value)) continue;
            // The parameter name is kept so that a plain string can be matched against the ignore
            // list.
            validateDataLoop(value, uuid, name);
        }
    }

    /**
     * Chooses a path by the first character: "[" is parsed as an array, "{" as an object, and
     * anything else is a leaf value checked directly under the given name.
     */
    private void validateDataLoop(String jsonStr, String uuid, String name) {
        if (!StringUtils.isEmpty(jsonStr)) {
            List<String> keywordsList = SensitiveWordsConfig.getFilterKeywords();
            List<String> charList = SensitiveWordsConfig.getFilterCharacter();
            List<String> keywordsListNoSpace = SensitiveWordsConfig.getFilterKeywordsNoSpace();
            if (jsonStr.indexOf("[") == 0) {//json数组类型
                JSONArray jsonArray = JSONArray.parseArray(jsonStr);
                for (Object element : jsonArray) {
                    if (element instanceof String) {
                        validateDataLoop((String) element, uuid, name);
                    } else if (element instanceof Integer || element instanceof Long) {
                        validateDataLoop(String.valueOf(element), uuid, name);
                    } else {
                        // Any other element is treated as an object, and each of its fields is
                        // rechecked with the field's own key as the name, so the ignore list
                        // applies at any depth.
                        JSONObject jsonObject = (JSONObject) element;
                        for (String s : jsonObject.keySet()) {
                            String valJson = jsonObject.getString(s);
                            validateDataLoop(valJson, uuid, s);
                        }
                    }
                }
            } else if (jsonStr.indexOf("{") == 0) {//json对象类型
                JSONObject jsonObject = JSONObject.parseObject(jsonStr);
                for (String key : jsonObject.keySet()) {
                    String chkVal = jsonObject.getString(key);
                    // Nested objects and arrays recurse; scalar field values go straight to the
                    // final check under their key, so {"orderBy":"a desc"} is skipped because
                    // orderBy is ignored.
                    if (chkVal.indexOf("{") == 0 || chkVal.indexOf("[") == 0) {
                        validateDataLoop(chkVal, uuid, key);
                    } else {
                        checkIllegalFinal(chkVal, keywordsList, charList, keywordsListNoSpace, key, uuid);
                    }
                }
            } else {
                checkIllegalFinal(jsonStr, keywordsList, charList, keywordsListNoSpace, name, uuid);
            }
        }
    }

    /**
     * Throws on the first token that matches any list, logging the name, the full value, the
     * matched entry and the uuid; names on the ignore list are skipped, and the comparison with
     * them is case-sensitive.
     */
    private void checkIllegalFinal(String chkVal, List<String> keywordsList, List<String> charList, List<String> keywordsListNoSpace, String name, String uuid) {
        List<String> ignoreKeyList = SensitiveWordsConfig.getIgnoreKey();
        if (ignoreKeyList.contains(name)) {
            return;
        }
        // Splits on single spaces only, so "select * from t" yields the tokens "select", "*",
        // "from" and "t"; text without spaces stays one token.
        List<String> splitterValues = Splitter.on(' ').trimResults().omitEmptyStrings().splitToList(chkVal);
        for (String s : splitterValues) {
            // Substring match on the lowercased token, so "Reselected" is rejected because it
            // contains "select".
            for (String keyWords : keywordsListNoSpace) {
                if (s.toLowerCase().contains(keyWords)) {
                    log.info("Illegal keywords(No Space), name: {}, value: {}, illegal: {}, uuid: {}", name, chkVal, keyWords, uuid);
                    throw new GlobalException(CodeSecurity.LLEGAL_KEYWORDS, ImmutableMap.of(name, keyWords), null);

                }
            }

            // Whole-token match ignoring case, so "OR" is rejected while "order" passes.
            for (String keyWords : keywordsList) {
                if (s.equalsIgnoreCase(keyWords)) {
                    log.info("Illegal keywords, name: {}, value: {}, illegal: {}, uuid: {}", name, chkVal, keyWords, uuid);
                    throw new GlobalException(CodeSecurity.LLEGAL_KEYWORDS, ImmutableMap.of(name, keyWords), null);
                }
            }
            // Also a whole-token match, so "(" standing alone is rejected while "f(x)" passes.
            for (String keyWords : charList) {
                if (s.equalsIgnoreCase(keyWords)) {
                    log.info("Illegal keywords, name: {}, value: {}, illegal: {}, uuid: {}", name, chkVal, keyWords, uuid);
                    throw new GlobalException(CodeSecurity.LLEGAL_KEYWORDS, ImmutableMap.of(name, keyWords), null);
                }
            }
        }
    }
}
