/*
 * Contract for managing video user records: create one from a request, update it, delete or fetch
 * it by id, and query by name and content either as a PageHelper page or as a full list.
 */
package com.evdelia.portal.service;

import com.evdelia.portal.controller.view.pageable.PageQuery;
import com.evdelia.portal.controller.view.request.VideoUserRequest;
import com.evdelia.portal.controller.view.request.VideoUserUpdateRequest;
import com.evdelia.portal.entity.VideoUser;
import com.github.pagehelper.PageInfo;

import java.util.List;

public interface VideoUserService {
    VideoUser add(VideoUserRequest request);
    VideoUser update(VideoUserUpdateRequest request);
    void delete(String id);
    VideoUser get(String id);
    PageInfo<VideoUser> page(PageQuery<VideoUserRequest> pageQuery);
    List<VideoUser> list(String name, String content);
}
