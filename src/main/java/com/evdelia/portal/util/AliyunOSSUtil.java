/*
 * Stores files in Aliyun OSS and removes them, using the bucket, folders and credentials in
 * AliyunConfig. Each call builds its own client and shuts it down in finally, so no client is
 * shared between calls or threads, and none outlives a failed request. upload makes a fresh object
 * key and returns it. delete accepts that key or a full URL and reduces the value back to the key.
 */
package com.evdelia.portal.util;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.evdelia.portal.config.AliyunConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 阿里云OSS上传与删除
 */
@Component
public class AliyunOSSUtil {

    private static final Logger log = LoggerFactory.getLogger(AliyunOSSUtil.class);

    @Autowired
    private AliyunConfig aliyunConfig;

    /**
     * 上传文件，返回对象的key：fileHost/类型目录/日期/随机名.后缀
     */
    public String upload(File file, String fileType) {
        // Any fileType other than exactly "video", null included, goes to the images folder.
        String folder = "video".equals(fileType) ? aliyunConfig.getFileVideos() : aliyunConfig.getFileImages();
        String name = file.getName();
        // Suffix starts at the last dot, so clip.final.mp4 gives .mp4; a name without a dot gets
        // no suffix.
        String suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
        // The date folder uses the server's default time zone, and the 32 hex digits of a dashless
        // UUID keep keys distinct even for files with the same name.
        String key = aliyunConfig.getFileHost() + "/" + folder + "/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                + "/" + UUID.randomUUID().toString().replaceAll("-", "") + suffix;
        OSS ossClient = newClient();
        try {
            ossClient.putObject(aliyunConfig.getBucketName(), key, file);
            log.info("OSS上传成功: {}", key);
            return key;
        } finally {
            ossClient.shutdown();
        }
    }

    /**
     * 删除存储的URL或key所指的对象
     */
    public void delete(String fileUrl) {
        String key = fileUrl.replaceFirst("^https?://[^/]+/", "").replaceFirst("^/", "");
        OSS ossClient = newClient();
        try {
            ossClient.deleteObject(aliyunConfig.getBucketName(), key);
            log.info("OSS删除成功: {}", key);
        } finally {
            ossClient.shutdown();
        }
    }

    private OSS newClient() {
        return new OSSClientBuilder().build(aliyunConfig.getEndpoint(), aliyunConfig.getAccessKeyId(),
                aliyunConfig.getAccessKeySecret());
    }
}
