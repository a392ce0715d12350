/*
 * Accepts video and image uploads as multipart form posts and checks each file's extension and
 * size. It writes the file to a local directory under a random UUID name, passes that copy to the
 * object storage helper, and returns an address built from the helper's result. The local copy is
 * deleted afterwards. Both upload methods run the same steps in the same order: validate, save
 * locally, upload, build the address, then clean up in the finally block. Paging, update and
 * delete of video records pass straight to the video service.
 */
package com.evdelia.portal.controller;

import com.evdelia.portal.controller.view.RestResponse;
import com.evdelia.portal.controller.view.pageable.PageQuery;
import com.evdelia.portal.controller.view.request.VideoRequest;
import com.evdelia.portal.entity.Video;
import com.evdelia.portal.mapper.VideoMapper;
import com.evdelia.portal.service.impl.VideoServiceImpl;
import com.evdelia.portal.util.AliyunOSSUtil;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Api(tags = "OSS文件上传", value = "VideoController")
@RequestMapping("/file")
public class VideoController {
    private static final Logger log = LoggerFactory.getLogger(VideoController.class);

    @Value("${file.url}")
    private String fileUrl;

    @Autowired
    private AliyunOSSUtil aliyunOSSUtil;

    @Autowired
    private VideoMapper videoMapper;

    @Autowired
    private VideoServiceImpl videoService;

    /**
     * 上传视频
     */
    @ApiOperation(value = "上传视频")
    @PostMapping(value = "upload/video", consumes = "multipart/form-data;")
    public RestResponse<String> upload(@RequestParam(value = "file") MultipartFile file) {
        String completePath = "";
        String fileType = "";
        // A missing or zero-length part skips every check and falls through to the final error
        // response.
        if (file != null && !file.isEmpty()) {
            // 验证文件类型
            String originalFilename = file.getOriginalFilename();
            // The match covers the whole name and is case-sensitive, so clip.mp4 passes while
            // clip.MP4 or clip.mp4.txt is rejected before anything is written to disk.
            if (originalFilename != null && originalFilename.matches(".*\\.(mp4|avi|mov|wmv|flv|mkv)$")) {
                fileType = "video";
            } else {
                return RestResponse.exception("仅支持视频文件格式：mp4, avi, mov, wmv, flv, mkv");
            }

            // 验证文件大小 (最大500MB)
            if (file.getSize() > 500 * 1024 * 1024) {
                // Reached when the size exceeds 524,288,000 bytes (500 * 1024 * 1024, which still
                // fits in an int); a file of exactly that size passes because the test is strictly
                // greater.
                return RestResponse.exception("文件大小不能超过500MB");
            }

            String filePath = "/www/wwwroot/portal.example"; //文件存放路径
            String totalPath = "";
            File saveFile = null;

            try {
                if (file != null && StringUtils.isNotEmpty(originalFilename)) {
                    // The suffix starts at the last dot, so a.b.mp4 yields .mp4; the extension
                    // match above guarantees a dot, so lastIndexOf does not return -1 here.
                    String suffixName = Objects.requireNonNull(file.getOriginalFilename()).substring(file.getOriginalFilename().lastIndexOf("."));
                    //先写到文件，在上传到oss
                    String fileName = UUID.randomUUID() + suffixName;
                    // Records where the copy lands so the finally block can remove it; it stays
                    // empty if this branch is not reached.
                    totalPath = filePath + "/" + fileName;
                    saveFile = new File(filePath, fileName);
                    if (!saveFile.getParentFile().exists()) {
                        saveFile.getParentFile().mkdirs(); // mkdirs 可以创建多级目录
                    }
                    // The storage helper takes a File, so the multipart content is first copied to
                    // disk at this path.
                    file.transferTo(saveFile);
                    String uploadUrl = null;
                    if (!"".equals(originalFilename.trim())) {
                        uploadUrl = aliyunOSSUtil.upload(saveFile, fileType);
                        log.info("uploadUrl=" + uploadUrl);
                    }
                    // The helper's return value is appended after the fixed bucket host with a
                    // slash to form the address sent back to the client.
                    completePath = "https://media-bucket.example" + "/" + uploadUrl;
                }
            } catch (Exception e) {
                // Any failure in saving or uploading is logged with its stack trace and replaced
                // by a RuntimeException that carries only a fixed message.
                log.error("上传文件错误:", e);
                throw new RuntimeException("上传文件错误");
            } finally {
                // Cleanup runs on success and on failure alike, so the uploaded copy does not stay
                // in the local directory.
                if (!totalPath.equals("")) {
                    VideoController.deleteFile(totalPath);
                }
                saveFile.delete();
            }
            log.info("返回的路径是:{}", completePath);
            return RestResponse.ok(completePath);
        }
        return RestResponse.exception("上传文件不能为空");
    }

    /**
     * 上传图片
     */
    @ApiOperation(value = "上传图片")
    @PostMapping(value = "upload/image", consumes = "multipart/form-data;")
    public RestResponse<String> uploadImage(@RequestParam(value = "file") MultipartFile file) {
        String completePath = "";
        String fileType = "";
        if (file != null && !file.isEmpty()) {
            // 验证文件类型
            String originalFilename = file.getOriginalFilename();
            // Same case-sensitive whole-name match as the video endpoint, limited to image
            // extensions.
            if (originalFilename != null && originalFilename.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)$")) {
                fileType = "image";
            } else {
                return RestResponse.exception("仅支持图片格式：jpg, jpeg, png, gif, bmp, webp");
            }

            // 验证文件大小 (最大5MB)
            if (file.getSize() > 5 * 1024 * 1024) {
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a file of exactly that size is
                // accepted.
                return RestResponse.exception("文件大小不能超过5MB");
            }

            String filePath = "/www/wwwroot/portal.example"; //文件存放路径
            String totalPath = "";
            File saveFile = null;

            try {
                if (file != null && StringUtils.isNotEmpty(originalFilename)) {
                    String suffixName = Objects.requireNonNull(file.getOriginalFilename()).substring(file.getOriginalFilename().lastIndexOf("."));
                    //先写到文件，在上传到oss
                    String fileName = UUID.randomUUID() + suffixName;
                    // Unlike the video path, totalPath is not set here, so removing the copy
                    // relies only on saveFile.delete() in the finally block.
                    saveFile = new File(filePath, fileName);
                    if (!saveFile.getParentFile().exists()) {
                        saveFile.getParentFile().mkdirs(); // mkdirs 可以创建多级目录
                    }
                    file.transferTo(saveFile);
                    String uploadUrl = null;
                    if (!"".equals(originalFilename.trim())) {
                        uploadUrl = aliyunOSSUtil.upload(saveFile, fileType);
                        log.info("uploadUrl=" + uploadUrl);
                    }
                    completePath = "https://media-bucket.example" + "/" + uploadUrl;
                }
            } catch (Exception e) {
                log.error("上传文件错误:", e);
                throw new RuntimeException("上传文件错误");
            } finally {
                if (!totalPath.equals("")) {
                    VideoController.deleteFile(totalPath);
                }
                saveFile.delete();
            }
            log.info("返回的路径是:{}", completePath);
            return RestResponse.ok(completePath);
        }
        return RestResponse.exception("上传文件不能为空");
    }

    /**
     * 分页查询所有视频信息
     */
    @ApiOperation("视频信息分页")
    @PostMapping("/page")
    public RestResponse<PageInfo<Video>> page(@RequestBody PageQuery<VideoRequest> pageQuery) {
        // Paging and filtering happen in the service from the page query; the controller only
        // wraps the result.
        PageInfo<Video> pageInfo = videoService.page(pageQuery);
        return RestResponse.ok(pageInfo);
    }
    /**
     *  修改视频信息
     */
    @ApiOperation("视频信息修改")
    @PostMapping("/modify")
    public RestResponse<PageInfo<Video>> modify(@RequestBody Video video) {
        // Returns an empty success response; the updated record is not echoed back.
        videoService.update(video);
        return RestResponse.ok();
    }

    /**
     *  删除视频信息
     */
    @ApiOperation("视频信息删除")
    @PostMapping("/delete")
    public RestResponse<PageInfo<Video>> delete(@RequestParam  String id) {
        // The id arrives as a request parameter, not in the body, even though the endpoint is a
        // POST.
        videoService.delete(id);
        return RestResponse.ok();
    }




    /**
     * Removes a file, or a directory after deleting its direct children; nothing happens if the
     * path does not exist.
     */
    public static void deleteFile(String storePath) {
        File fileOrDire = new File(storePath);
        if (fileOrDire.exists()) {
            if (fileOrDire.isDirectory()) {
                File[] files = fileOrDire.listFiles();
                // Only one level is cleared: File.delete fails on a non-empty subdirectory, and
                // then the final delete of the parent also fails.
                for (File file : files) {
                    file.delete();
                }
            }
            fileOrDire.delete();
        }
    }

}
