/*
 * Account-removal body: the user id plus the SMS code sent to that user's phone.
 */
package com.evdelia.portal.controller.view.request;

import lombok.Data;

/**
 * 注销用户
 */
@Data
public class UserRemoveRequest {
    private String id;

    private String checkCode;
}
