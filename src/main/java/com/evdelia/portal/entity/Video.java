/*
 * Video record: name, cover image and file path, with creation and update times.
 */
package com.evdelia.portal.entity;

import java.util.Date;

import lombok.Data;

/**
 * 视频记录
 */
@Data
public class Video {
    private String id;

    private String name;

    private String videoImg;

    private String videoPath;

    private Date createTime;

    private Date updateTime;
}
