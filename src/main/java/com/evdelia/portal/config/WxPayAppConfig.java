/*
 * Binds the shared WeChat Pay merchant settings to the properties under the wxpay.app. prefix.
 */
package com.evdelia.portal.config;

import org.springframework.stereotype.Component;

/**
 * 微信APP支付配置
 */
@Component
public class WxPayAppConfig extends WxPayBaseConfig {

    public WxPayAppConfig() {
        super("wxpay.app.");
    }
}
