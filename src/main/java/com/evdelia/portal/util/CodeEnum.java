package com.evdelia.portal.util;

/**
 * 状态码枚举顶层接口
 */
public interface CodeEnum {

    /**
     * 关键信息描述
     */
    long getCode();

    /**
     * 默认提示文本
     */
    String getDefaultMessage();

}
