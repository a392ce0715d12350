/*
 * Same fields as VideoUserRequest, plus the id of the record to change.
 */
package com.evdelia.portal.controller.view.request;

import lombok.Data;

/**
 * 修改用户视频
 */
@Data
public class VideoUserUpdateRequest {
    private String id;

    private String name;

    private String content;

    private String videoImg;

    private String videoPath;
}
