/*
 * Holds settings bound from properties under the prefix on the class annotation, with Lombok
 * generating the accessors. Lombok skips any accessor written by hand, so getSignName below
 * replaces the generated one and every caller sees the converted text. printSignName writes the
 * stored and converted forms side by side.
 */
package com.evdelia.portal.config;

import lombok.Data;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "aliyun")
@Data
public class AliyunConfig {

    private String accessKeyId;

    private String accessKeySecret;

    private Boolean usingDomain;

    private String domainName;

    private String endpoint;

    private String bucketName;

    private String fileHost;

    private String fileAvatar;

    private String fileImages;

    private String filePublicAvatar;

    private String fileGameIcon;

    private String filePictures;

    private String fileVideos;

    private String regionId;

    private String signName;

    private String templateCode;

    /**
     * 返回经过编码修复的signName
     */
    public String getSignName() {
        // A missing property yields null instead of reaching the conversions below.
        if (signName == null) {
            return null;
        }

        // 检查是否包含Unicode转义
        if (signName.contains("\\u")) {
            // Text holding backslash-u sequences is read as Java escapes, so each backslash-u
            // followed by four hex digits becomes that single character.
            try {
                // 解析Unicode转义
                return StringEscapeUtils.unescapeJava(signName);
            } catch (Exception e) {
                // If unescaping throws, the characters are reread as ISO-8859-1 bytes and decoded
                // as UTF-8, and the stored value is returned if that fails too.
                try {
                    return new String(signName.getBytes("ISO-8859-1"), "UTF-8");
                } catch (Exception ex) {
                    return signName;
                }
            }
        }

        // 尝试各种编码修复
        try {
            // Encoding and decoding with the same charset gives back the same text; the ISO-8859-1
            // and GBK branches run only when a conversion here throws.
            return new String(signName.getBytes("UTF-8"), "UTF-8");
        } catch (Exception e) {
            try {
                return new String(signName.getBytes("ISO-8859-1"), "UTF-8");
            } catch (Exception e2) {
                try {
                    return new String(signName.getBytes("GBK"), "UTF-8");
                } catch (Exception e3) {
                    return signName;
                }
            }
        }
    }

    /**
     * 打印原始及处理后的signName，用于调试
     */
    public void printSignName() {
        // Goes to standard output, not the class logger.
        System.out.println("原始signName: " + signName);
        System.out.println("处理后的signName: " + this.getSignName());
    }

}
