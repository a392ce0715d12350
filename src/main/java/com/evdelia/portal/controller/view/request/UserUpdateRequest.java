/*
 * Profile update body; id selects the user, and the other fields carry new values. There is no
 * password or phone field here.
 */
package com.evdelia.portal.controller.view.request;

import lombok.Data;

/**
 * 修改用户
 */
@Data
public class UserUpdateRequest {
    private String id;

    private String accountName;

    private String nickname;

    private String gender;

    private String location;

    private String nation;

    private String logoPath;
}
