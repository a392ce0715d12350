/*
 * Exercises video records and media files: records made through the /video endpoints, uploads
 * through /file, and the link between a record and the objects in the OSS bucket it points to.
 * Uploaded URLs are read back with fetch, which swaps the bucket's public address for the local
 * one, so a test can see that an object exists and that deleting its record removed it (404). Some
 * rows are inserted straight into the video table with jdbc and then managed through /file/page,
 * /file/modify and /file/delete.
 */
package com.evdelia.portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoApiTest extends ApiTestSupport {

    /**
     * Local base address of the bucket; fetch puts it in place of the public URL prefix the
     * service returns.
     */
    static final String BUCKET = "http://127.0.0.1:18081/media-bucket/";

    @Test
    void userVideosAreAddedUpdatedReadPagedListedAndDeleted() {
        String token = newUser("pw1").getString("token");
        String name = randomName("video");
        JSONObject added = ok(post("/video/add", token, new JSONObject().fluentPut("name", name).fluentPut("content", "第一集")));
        String id = added.getString("id");

        // Only content is sent and the name reads back unchanged, so an update leaves the fields
        // it is not given.
        ok(post("/video/update", token, new JSONObject().fluentPut("id", id).fluentPut("content", "第二集")));
        JSONObject stored = ok(get("/video/get", token, "id", id));
        assertEquals(name, stored.getString("name"));
        assertEquals("第二集", stored.getString("content"));

        JSONObject page = ok(post("/video/page", token, new JSONObject().fluentPut("queryBean", new JSONObject().fluentPut("name", name))));
        assertEquals(1, page.getIntValue("total"));
        // Listing needs no token and matches content by part: 二 is found inside 第二集, while 第三 at
        // the next call is not.
        JSONArray listed = ok(get("/video/list", null, "name", name, "content", "二"));
        assertEquals(1, listed.size());
        JSONArray none = ok(get("/video/list", null, "name", name, "content", "第三"));
        assertEquals(0, none.size());

        ok(get("/video/delete", token, "id", id));
        // A deleted id is not refused; get answers with no data.
        assertNull(get("/video/get", token, "id", id).get("data"));
    }

    @Test
    void uploadsLandInOssAndDeletingARecordRemovesItsObjects() {
        String token = newUser("pw1").getString("token");
        String videoUrl = ok(upload("/file/upload/video", token, "clip.mp4", "video bytes"));
        String imageUrl = ok(upload("/file/upload/image", token, "cover.png", "image bytes"));
        // The returned URL sits under the bucket's public address in a videos folder and keeps the
        // uploaded file's extension.
        assertTrue(videoUrl.startsWith("https://media-bucket.example/portal/videos/") && videoUrl.endsWith(".mp4"), videoUrl);
        assertTrue(imageUrl.contains("/portal/images/"), imageUrl);
        assertEquals("video bytes", fetch(videoUrl).body());
        // The .exe upload has the same octet-stream content type as the accepted ones, so only its
        // extension causes the refusal.
        refused(upload("/file/upload/image", token, "cover.exe", "x"), "仅支持图片格式：jpg, jpeg, png, gif, bmp, webp");

        // nanoTime gives an id no other row shares; the name contains it, so the keyword search at
        // /file/page matches only this row.
        String id = String.valueOf(System.nanoTime());
        jdbc.update("INSERT INTO video (id, name, video_img, video_path, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?)",
                id, "记录" + id, imageUrl, videoUrl, new Date(), new Date());
        JSONObject page = ok(post("/file/page", token, new JSONObject().fluentPut("queryBean", new JSONObject().fluentPut("keyWord", id))));
        assertEquals(1, page.getIntValue("total"));

        ok(post("/file/modify", token, new JSONObject().fluentPut("id", id).fluentPut("name", "改名" + id)));
        assertEquals("改名" + id, jdbc.queryForObject("SELECT name FROM video WHERE id = ?", String.class, id));

        // Deleting the record must delete both stored objects too, so each URL then answers 404,
        // and the row must be gone.
        ok(postParams("/file/delete", token, "id", id));
        assertEquals(404, fetch(videoUrl).statusCode());
        assertEquals(404, fetch(imageUrl).statusCode());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM video WHERE id = ?", Integer.class, id));
        // A second delete of the same id is refused as missing.
        refused(postParams("/file/delete", token, "id", id), "记录不存在");
    }

    @Test
    void deletingAUserVideoRemovesItsObjects() {
        String token = newUser("pw1").getString("token");
        String videoUrl = ok(upload("/file/upload/video", token, "clip.mov", "movie"));
        // videoPath is set to the uploaded URL so that /video/delete has an object to remove.
        JSONObject added = ok(post("/video/add", token, new JSONObject().fluentPut("name", "带文件").fluentPut("videoPath", videoUrl)));
        ok(get("/video/delete", token, "id", added.getString("id")));
        assertEquals(404, fetch(videoUrl).statusCode());
    }

    JSONObject upload(String path, String token, String fileName, String content) {
        // The boundary must not occur inside the body; the nanoTime suffix keeps it apart from the
        // short test contents.
        String boundary = "----portal" + System.nanoTime();
        // Multipart needs CRLF line ends, a blank line before the content and a closing boundary
        // ending in two dashes; the part is named file.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        return JSON.parseObject(send("POST", path, token, "multipart/form-data; boundary=" + boundary,
                HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)));
    }

    /** Reads the stored object back from the OSS stand-in. */
    static HttpResponse<String> fetch(String url) {
        try {
            // BodyHandlers.ofString does not throw on error statuses, so a missing object comes
            // back as a 404 response for the caller to check; only send failures are wrapped.
            return CLIENT.send(HttpRequest.newBuilder(URI.create(url.replace("https://media-bucket.example/", BUCKET))).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
