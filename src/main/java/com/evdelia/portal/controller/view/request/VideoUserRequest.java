/*
 * Body for creating a user video: name, text, cover image and video path.
 */
package com.evdelia.portal.controller.view.request;

import lombok.Data;

/**
 * 用户视频
 */
@Data
public class VideoUserRequest {
    private String name;

    private String content;

    private String videoImg;

    private String videoPath;
}
