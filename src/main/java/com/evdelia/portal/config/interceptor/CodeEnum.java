package com.evdelia.portal.config.interceptor;

/**
 * 错误响应编码枚举共通接口
 * 
 */
public interface CodeEnum {

    /**
     * 获取错误响应编码
     * 
     * @return 请求响应编码
     */
    long getCode();

    /**
     * 获取错误响应编码对应的文本信息
     * 
     * @return 错误响应编码文本信息
     */
    String getDefaultMessage();

}
