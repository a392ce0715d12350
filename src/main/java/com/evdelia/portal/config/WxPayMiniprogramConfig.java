/*
 * Binds the shared WeChat Pay merchant settings to the properties under the wxpay.miniprogram.
 * prefix.
 */
package com.evdelia.portal.config;

import org.springframework.stereotype.Component;

/**
 * 微信小程序支付配置
 */
@Component
public class WxPayMiniprogramConfig extends WxPayBaseConfig {

    public WxPayMiniprogramConfig() {
        super("wxpay.miniprogram.");
    }
}
