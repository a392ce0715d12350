/*
 * A user's video post: name, text content, cover image and video path, with creation and update
 * times.
 */
package com.evdelia.portal.entity;

import java.util.Date;

import lombok.Data;

/**
 * 用户视频
 */
@Data
public class VideoUser {
    private String id;

    private String name;

    private String content;

    private String videoImg;

    private String videoPath;

    private Date createTime;

    private Date updateTime;
}
