/*
 * User search filter holding only the account name.
 */
package com.evdelia.portal.controller.view.request;

import lombok.Data;

/**
 * 用户查询条件
 */
@Data
public class UserRequest {
    private String accountName;
}
