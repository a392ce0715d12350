package com.evdelia.portal.config;

import com.github.wxpay.sdk.WXPayConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 微信APP支付配置
 */
@Component
@Getter
public class WxPayAppConfig implements WXPayConfig {

    @Value("${wxpay.app.app-id}")
    private String appID;

    @Value("${wxpay.app.mch-id}")
    private String mchID;

    @Value("${wxpay.app.key}")
    private String key;

    /**
     * 商户证书PKCS12文件（密码为商户号）
     */
    @Value("${wxpay.app.cert-p12-path}")
    private String certP12Path;

    /**
     * 商户API私钥PEM文件
     */
    @Value("${wxpay.app.cert-path}")
    private String certPath;

    @Value("${wxpay.app.merchant-serial-number}")
    private String merchantSerialNumber;

    @Value("${wxpay.app.pay-notify-url}")
    private String payNotifyUrl;

    @Value("${wxpay.app.http-connect-timeout-ms:8000}")
    private int httpConnectTimeoutMs;

    @Value("${wxpay.app.http-read-timeout-ms:10000}")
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
        return "WxPayAppConfig(appID=" + appID + ", mchID=" + mchID + ", merchantSerialNumber=" + merchantSerialNumber
                + ", payNotifyUrl=" + payNotifyUrl + ")";
    }
}
