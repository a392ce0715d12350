package com.evdelia.portal.config;

import com.github.wxpay.sdk.WXPayConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 微信小程序支付配置
 */
@Component
@Getter
public class WxPayMiniprogramConfig implements WXPayConfig {

    @Value("${wxpay.miniprogram.app-id}")
    private String appID;

    @Value("${wxpay.miniprogram.mch-id}")
    private String mchID;

    @Value("${wxpay.miniprogram.key}")
    private String key;

    /**
     * 商户证书PKCS12文件（密码为商户号）
     */
    @Value("${wxpay.miniprogram.cert-p12-path}")
    private String certP12Path;

    /**
     * 商户API私钥PEM文件
     */
    @Value("${wxpay.miniprogram.cert-path}")
    private String certPath;

    @Value("${wxpay.miniprogram.merchant-serial-number}")
    private String merchantSerialNumber;

    @Value("${wxpay.miniprogram.pay-notify-url}")
    private String payNotifyUrl;

    /**
     * APIv3密钥
     */
    @Value("${wxpay.miniprogram.v3-key}")
    private String v3Key;

    @Value("${wxpay.miniprogram.http-connect-timeout-ms:8000}")
    private int httpConnectTimeoutMs;

    @Value("${wxpay.miniprogram.http-read-timeout-ms:10000}")
    private int httpReadTimeoutMs;

    @Override
    public InputStream getCertStream() {
        try {
            return new FileInputStream(certP12Path);
        } catch (IOException e) {
            throw new RuntimeException("读取商户证书失败: " + certP12Path);
        }
    }

    @Override
    public String toString() {
        return "WxPayMiniprogramConfig(appID=" + appID + ", mchID=" + mchID + ", merchantSerialNumber=" + merchantSerialNumber
                + ", payNotifyUrl=" + payNotifyUrl + ")";
    }
}
