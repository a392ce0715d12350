/*
 * Validates mainland mobile numbers; null gives false rather than throwing, e.g. 1234567 fails on
 * length and 12000000000 on its second digit.
 */
package com.evdelia.portal.util;

import java.util.regex.Pattern;

/**
 * 手机号工具类
 */
public class MobileUtil {

    /**
     * 大陆手机号：1 开头、第二位 3-9，共 11 位数字
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean checkPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
