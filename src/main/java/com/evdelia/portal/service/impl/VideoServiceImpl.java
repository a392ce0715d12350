/*
 * Pages, updates and deletes video records through VideoMapper; on delete it also removes the
 * record's cover image and video file from OSS storage via AliyunOSSUtil.
 */
package com.evdelia.portal.service.impl;

import com.evdelia.portal.controller.view.pageable.PageQuery;
import com.evdelia.portal.controller.view.request.VideoRequest;
import com.evdelia.portal.entity.Video;
import com.evdelia.portal.mapper.VideoMapper;
import com.evdelia.portal.util.AliyunOSSUtil;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class VideoServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(VideoServiceImpl.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private VideoMapper videoMapper;

    @Autowired
    private AliyunOSSUtil aliyunOSSUtil;

    private static long redisExpire = 7200;

    public PageInfo<Video> page(PageQuery<VideoRequest> pageQuery) {
        // PageHelper.startPage binds paging to the current thread and applies only to the next
        // mapper query, so no other query may run between it and videoMapper.page.
        PageHelper.startPage(pageQuery.getCurrentPage(),pageQuery.getPageSize());
        String keyWord = pageQuery.getQueryBean().getKeyWord();
        List<Video> videos = videoMapper.page(keyWord);
        return new PageInfo<>(videos);
    }

    public void update(Video video) {
        videoMapper.update(video);
    }


    public void delete(String id) {
        // A missing record fails with a RuntimeException before any storage object is touched.
        Video video = videoMapper.selectOne(id);
        if (Objects.isNull(video)){
            throw new RuntimeException("记录不存在");
        }
        // Null or empty paths are skipped; the stored objects are deleted before the row, so a
        // storage failure leaves the row in place.
        if (video.getVideoImg() != null && video.getVideoImg().length()!= 0) {
            aliyunOSSUtil.delete(video.getVideoImg());
        }
        if (video.getVideoPath() != null && video.getVideoPath().length()!= 0) {
            aliyunOSSUtil.delete(video.getVideoPath());
        }
        videoMapper.delete(id);
    }
}
