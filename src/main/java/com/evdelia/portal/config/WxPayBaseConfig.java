/*
 * Supplies WeChat Pay merchant settings to the WXPay SDK from Spring Environment properties, under
 * a prefix that each subclass passes in, so one class serves several merchant setups. Required
 * keys go through get, which throws when a key is absent. The two timeouts fall back to defaults
 * instead. Values are read again on every call and never cached, so a property change is seen at
 * once, but the Environment must already be injected.
 */
package com.evdelia.portal.config;

import com.github.wxpay.sdk.WXPayConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * 微信支付商户配置，按子类的前缀读取 application.yml
 */
public abstract class WxPayBaseConfig implements WXPayConfig {

    /**
     * Field injection leaves this null until after construction, so no getter may run from a
     * subclass constructor.
     */
    @Autowired
    private Environment environment;

    private final String prefix;

    protected WxPayBaseConfig(String prefix) {
        this.prefix = prefix;
    }

    private String get(String name) {
        // Concatenates prefix and key, e.g. wxpay.app. plus mch-id reads wxpay.app.mch-id;
        // getRequiredProperty throws IllegalStateException when that key is missing.
        return environment.getRequiredProperty(prefix + name);
    }

    @Override
    public String getAppID() {
        return get("app-id");
    }

    @Override
    public String getMchID() {
        return get("mch-id");
    }

    /**
     * APIv2密钥
     */
    @Override
    public String getKey() {
        return get("key");
    }

    /**
     * APIv3密钥
     */
    public String getV3Key() {
        return get("v3-key");
    }

    /**
     * 商户证书PKCS12文件（密码为商户号）
     */
    @Override
    public InputStream getCertStream() {
        String certP12Path = get("cert-p12-path");
        try {
            // Opens a new stream on each call; the caller owns it and must close it.
            return new FileInputStream(certP12Path);
        } catch (IOException e) {
            throw new RuntimeException("读取商户证书失败: " + certP12Path);
        }
    }

    /**
     * 商户API私钥PEM文件
     */
    public String getCertPath() {
        return get("cert-path");
    }

    public String getMerchantSerialNumber() {
        return get("merchant-serial-number");
    }

    public String getPayNotifyUrl() {
        return get("pay-notify-url");
    }

    @Override
    public int getHttpConnectTimeoutMs() {
        // Optional key; when it is absent the connect timeout is 8000 ms, and the read timeout
        // below is 10000 ms.
        return environment.getProperty(prefix + "http-connect-timeout-ms", Integer.class, 8000);
    }

    @Override
    public int getHttpReadTimeoutMs() {
        return environment.getProperty(prefix + "http-read-timeout-ms", Integer.class, 10000);
    }

    @Override
    public String toString() {
        // Calls four required getters, so toString itself throws if any of those keys is missing;
        // the keys and file paths are left out of the text.
        return getClass().getSimpleName() + "(appID=" + getAppID() + ", mchID=" + getMchID() + ", merchantSerialNumber="
                + getMerchantSerialNumber() + ", payNotifyUrl=" + getPayNotifyUrl() + ")";
    }
}
