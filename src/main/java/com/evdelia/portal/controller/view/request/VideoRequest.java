/*
 * Holds the single keyword a client submits in a video request; Lombok generates its accessors.
 */
package com.evdelia.portal.controller.view.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("视频表")
public class VideoRequest {
    @ApiModelProperty("关键字")
    private String keyWord;
}
