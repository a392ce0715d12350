/*
 * Builds numeric ids from the current time to the millisecond plus a random suffix, parsed into a
 * Long.
 */
package com.evdelia.portal.util;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主键生成器
 */
public class PrimaryIdUtils {
    private static final Logger log = LoggerFactory.getLogger(PrimaryIdUtils.class);

    /**
     * 主键生成器：时间戳(yyMMddHHmmssSSS)加四位随机数
     */
    public static Long getId() {
        try {
            Date date = new Date();
            SecureRandom number = SecureRandom.getInstance("SHA1PRNG");
            // 15 timestamp digits plus four zero-padded random digits make 19 digits. Two ids made
            // in the same millisecond differ only in the random part. Any failure surfaces as a
            // RuntimeException without its cause.
            String format =  String.format("%s%04d",
                    FastDateFormat.getInstance("yyMMddHHmmssSSS", Locale.US).format(date),number.nextInt(10000));
            return Long.parseLong(format);
        } catch (Exception e) {
            throw new RuntimeException("生成主键失败");
        }
    }
}
