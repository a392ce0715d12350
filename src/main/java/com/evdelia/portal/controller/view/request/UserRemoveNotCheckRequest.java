/*
 * Account-removal body that carries only the user id and no SMS code.
 */
package com.evdelia.portal.controller.view.request;

import lombok.Data;

/**
 * 注销用户（不需要验证码）
 */
@Data
public class UserRemoveNotCheckRequest {
    private String id;
}
