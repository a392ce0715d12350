/*
 * MyBatis mapper for video records: paging filtered by a name string, lookup and delete by id,
 * update and insert.
 */
package com.evdelia.portal.mapper;

import com.evdelia.portal.entity.Video;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface VideoMapper {
    List<Video> page(String name);

    Video selectOne(String id);

    void update(Video video);

    void save(Video video);

    void delete(String id);
}
