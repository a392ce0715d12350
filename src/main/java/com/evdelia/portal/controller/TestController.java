/*
 * Exposes one GET endpoint that has the injected configuration print its sign name, then echoes
 * that value back as text.
 */
package com.evdelia.portal.controller;

import com.evdelia.portal.config.AliyunConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/test")
public class TestController {

    @Autowired
    private AliyunConfig aliyunConfig;

    @GetMapping("/signName")
    public String testSignName() {
        aliyunConfig.printSignName();
        // Both labelled parts call the same getter, so they show the same value.
        return "原始signName: " + aliyunConfig.getSignName() + ", 处理后的signName: " + aliyunConfig.getSignName();
    }
}
