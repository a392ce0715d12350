/*
 * Stores video user records through VideoUserMapper. Add builds an entity from the request with a
 * fresh id and timestamps, update copies the request and reads the row back, and delete first
 * removes the record's image and video objects from OSS. Paging wraps the same selectList query
 * that list uses in a PageHelper page.
 */
package com.evdelia.portal.service.impl;

import com.evdelia.portal.controller.view.pageable.PageQuery;
import com.evdelia.portal.controller.view.request.VideoUserRequest;
import com.evdelia.portal.controller.view.request.VideoUserUpdateRequest;
import com.evdelia.portal.entity.VideoUser;
import com.evdelia.portal.mapper.VideoUserMapper;
import com.evdelia.portal.service.VideoUserService;
import com.evdelia.portal.util.AliyunOSSUtil;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VideoUserServiceImpl implements VideoUserService {
    @Autowired
    private VideoUserMapper videoUserMapper;
    @Autowired
    private AliyunOSSUtil aliyunOSSUtil;

    @Override
    public VideoUser add(VideoUserRequest request) {
        VideoUser videoUser = new VideoUser();
        BeanUtils.copyProperties(request, videoUser);
        // A random UUID with its dashes stripped gives a 32-character hex id.
        videoUser.setId(UUID.randomUUID().toString().replaceAll("-", ""));
        videoUser.setCreateTime(new Date());
        videoUser.setUpdateTime(new Date());
        videoUserMapper.insert(videoUser);
        return videoUser;
    }

    @Override
    public VideoUser update(VideoUserUpdateRequest request) {
        VideoUser videoUser = new VideoUser();
        // BeanUtils copies every matching property, so any field the request leaves null also
        // reaches the mapper as null.
        BeanUtils.copyProperties(request, videoUser);
        videoUser.setUpdateTime(new Date());
        videoUserMapper.update(videoUser);
        // The caller gets the row as read back after the update, not the copy built from the
        // request.
        return videoUserMapper.selectById(videoUser.getId());
    }

    @Override
    public void delete(String id) {
        VideoUser videoUser = videoUserMapper.selectById(id);
        // Unlike VideoServiceImpl, a missing row raises no error: the storage cleanup is skipped
        // and deleteById still runs.
        if (videoUser != null) {
            if (videoUser.getVideoImg() != null && videoUser.getVideoImg().length() != 0) {
                aliyunOSSUtil.delete(videoUser.getVideoImg());
            }
            if (videoUser.getVideoPath() != null && videoUser.getVideoPath().length() != 0) {
                aliyunOSSUtil.delete(videoUser.getVideoPath());
            }
        }
        videoUserMapper.deleteById(id);
    }

    @Override
    public VideoUser get(String id) {
        return videoUserMapper.selectById(id);
    }

    @Override
    public PageInfo<VideoUser> page(PageQuery<VideoUserRequest> pageQuery) {
        PageHelper.startPage(pageQuery.getCurrentPage(), pageQuery.getPageSize());
        VideoUserRequest query = pageQuery.getQueryBean();
        // A null query bean is allowed; both filters are then passed to the mapper as null.
        List<VideoUser> list = videoUserMapper.selectList(
                query != null ? query.getName() : null,
                query != null ? query.getContent() : null
        );
        return new PageInfo<>(list);
    }

    @Override
    public List<VideoUser> list(String name, String content) {
        // No PageHelper call comes before this query, so every matching row is returned.
        return videoUserMapper.selectList(name, content);
    }
    
}
