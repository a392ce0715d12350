/*
 * Sends one verification code through the Aliyun SMS API. Sign name, template and credentials come
 * from AliyunConfig. Endpoint and protocol come from properties that default to
 * dysmsapi.aliyuncs.com over HTTPS. Each call builds its own client, passes the code as the
 * template's code parameter in JSON, and shuts the client down whatever happens. Any failure, a
 * non-OK answer or a client error, surfaces as a RuntimeException carrying the reason.
 */
package com.evdelia.portal.util;

import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsResponse;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;
import com.evdelia.portal.config.AliyunConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 阿里云短信发送
 */
@Component
public class AliyunSMSUtil {

    private static final Logger log = LoggerFactory.getLogger(AliyunSMSUtil.class);

    @Autowired
    private AliyunConfig aliyunConfig;

    @Value("${aliyun.sms-endpoint:dysmsapi.aliyuncs.com}")
    private String smsEndpoint;

    /**
     * Must be the name of a ProtocolType constant such as HTTP or HTTPS; any other value makes
     * valueOf throw IllegalArgumentException on each send.
     */
    @Value("${aliyun.sms-protocol:HTTPS}")
    private String smsProtocol;

    /**
     * 发送验证码短信，回执不是OK时抛出异常
     */
    public void sendSms(String phone, String code) {
        DefaultProfile profile = DefaultProfile.getProfile(aliyunConfig.getRegionId(),
                aliyunConfig.getAccessKeyId(), aliyunConfig.getAccessKeySecret());
        IAcsClient client = new DefaultAcsClient(profile);
        SendSmsRequest request = new SendSmsRequest();
        request.setSysEndpoint(smsEndpoint);
        request.setSysProtocol(ProtocolType.valueOf(smsProtocol));
        request.setPhoneNumbers(phone);
        request.setSignName(aliyunConfig.getSignName());
        request.setTemplateCode(aliyunConfig.getTemplateCode());
        JSONObject param = new JSONObject();
        param.put("code", code);
        // Code 1234 is sent as {"code":"1234"}, the form SmsApiTest finds in the SMS log.
        request.setTemplateParam(param.toJSONString());
        try {
            SendSmsResponse response = client.getAcsResponse(request);
            if (!"OK".equals(response.getCode())) {
                throw new RuntimeException("短信发送失败: " + response.getMessage());
            }
            log.info("短信发送成功: {}, bizId: {}", phone, response.getBizId());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked errors from the client are logged and turned into an unchecked exception
            // with the same message.
            log.error("短信发送失败: {}", e.getMessage());
            throw new RuntimeException("短信发送失败: " + e.getMessage());
        } finally {
            // Runs on every path, including both rethrows.
            client.shutdown();
        }
    }
}
