/*
 * MyBatis mapper for VideoUser rows. The @Param names are what the mapped SQL refers to, and the
 * int results are MyBatis affected-row counts.
 */
package com.evdelia.portal.mapper;

import com.evdelia.portal.entity.VideoUser;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface VideoUserMapper {

    int insert(VideoUser video);

    int update(VideoUser video);

    int deleteById(@Param("id")String id);

    VideoUser selectById(@Param("id")String id);

    List<VideoUser> selectList(@Param("name")String name,@Param("content") String content);

}
