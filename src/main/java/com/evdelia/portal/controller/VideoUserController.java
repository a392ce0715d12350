/*
 * Exposes add, update, delete, paging, detail and unpaged list endpoints for video records. Each
 * endpoint passes its input straight to the video-user service and wraps the return value in a
 * success response. Add, update, detail and the lists return what the service produces, while
 * delete returns an empty success.
 */
package com.evdelia.portal.controller;

import com.evdelia.portal.controller.view.RestResponse;
import com.evdelia.portal.controller.view.pageable.PageQuery;
import com.evdelia.portal.controller.view.request.VideoUserRequest;
import com.evdelia.portal.controller.view.request.VideoUserUpdateRequest;
import com.evdelia.portal.entity.VideoUser;
import com.evdelia.portal.service.VideoUserService;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/video")
@Api(tags = "视频管理")
public class VideoUserController {

    @Autowired
    private VideoUserService videoUserService;


    @ApiOperation("添加视频")
    @PostMapping("/add")
    public RestResponse<VideoUser> add(@RequestBody VideoUserRequest request) {
        VideoUser data = videoUserService.add(request);
        return RestResponse.ok(data);
    }


    @ApiOperation("修改视频")
    @PostMapping("/update")
    public RestResponse<VideoUser> update(@RequestBody VideoUserUpdateRequest request) {
        // Update takes its own request type, separate from the one used for add and as the paging
        // filter.
        VideoUser data = videoUserService.update(request);
        return RestResponse.ok(data);
    }


    @ApiOperation("删除视频")
    @GetMapping("/delete")
    public RestResponse<?> delete(@RequestParam String id) {
        // Deletion is exposed as a GET with the id as a query parameter, and the response carries
        // no data.
        videoUserService.delete(id);
        return RestResponse.ok();
    }


    @ApiOperation("视频分页")
    @PostMapping("/page")
    public RestResponse<PageInfo<VideoUser>> page(@RequestBody PageQuery<VideoUserRequest> pageQuery) {
        // The same request type used for adding serves as the filter inside the page query.
        PageInfo<VideoUser> pageInfo = videoUserService.page(pageQuery);
        return RestResponse.ok(pageInfo);
    }


    @ApiOperation("获取视频详情")
    @GetMapping("/get")
    public RestResponse<VideoUser> get(@RequestParam String id) {
        VideoUser data = videoUserService.get(id);
        return RestResponse.ok(data);
    }


    @ApiOperation("视频列表（不分页）")
    @GetMapping("/list")
    public RestResponse<List<VideoUser>> list(@RequestParam(required = false) String name, @RequestParam(required = false) String content) {
        // Both filters are optional; an absent parameter reaches the service as null, and the full
        // result comes back without paging.
        List<VideoUser> list = videoUserService.list(name, content);
        return RestResponse.ok(list);
    }

}
