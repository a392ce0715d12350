/*
 * Base class for end-to-end API tests: it runs the application on a random port and, alongside
 * HTTP calls, reads and writes Redis and the database directly to set up or check state. send
 * targets /api on that port and adds the Authorization and Content-Type headers only when given.
 * get, post and postParams wrap send and parse the JSON answer. ok and refused check the envelope,
 * and newUser chains registration and login so each test gets a fresh account with a token.
 */
package com.evdelia.portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Calls the running service over HTTP as a client does, against the real MariaDB and Redis and the
 * stand-ins in stubs/ (started by bin/test.sh).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTestSupport {

    /**
     * One client shared by all tests; HttpClient is thread-safe and reusable.
     */
    protected static final HttpClient CLIENT = HttpClient.newHttpClient();

    @LocalServerPort
    protected int port;

    @Autowired
    protected StringRedisTemplate redis;

    @Autowired
    protected JdbcTemplate jdbc;

    protected String send(String method, String pathAndQuery, String token, String contentType, HttpRequest.BodyPublisher body) {
        // pathAndQuery must begin with a slash and already carry an encoded query string.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api" + pathAndQuery))
                .method(method, body);
        if (token != null) {
            request.header("Authorization", token);
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        try {
            // Returns the body whatever the HTTP status, so error answers are still parsed and
            // checked by message.
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            // Wraps IOException and InterruptedException so the helpers stay unchecked.
            throw new IllegalStateException(e);
        }
    }

    protected JSONObject get(String path, String token, String... params) {
        return JSON.parseObject(send("GET", path + query(params), token, null, HttpRequest.BodyPublishers.noBody()));
    }

    protected JSONObject post(String path, String token, Object json) {
        return JSON.parseObject(send("POST", path, token, "application/json", HttpRequest.BodyPublishers.ofString(JSON.toJSONString(json))));
    }

    protected JSONObject postParams(String path, String token, String... params) {
        // Puts the parameters in the query string of a bodiless POST, where @RequestParam reads
        // them.
        return JSON.parseObject(send("POST", path + query(params), token, null, HttpRequest.BodyPublishers.noBody()));
    }

    protected static String query(String... params) {
        StringBuilder query = new StringBuilder();
        // Takes name, value pairs, and only values are encoded, e.g. ("id", "a b") gives ?id=a+b;
        // an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    /** The data of a successful answer; fails on any other. */
    protected static <T> T ok(JSONObject response) {
        // Code 0 is success; the whole body serves as the failure message.
        assertEquals(0L, response.getLongValue("code"), response.toJSONString());
        @SuppressWarnings("unchecked")
        T data = (T) response.get("data");
        return data;
    }

    protected static void refused(JSONObject response, String message) {
        // Compares only the message; callers assert the code separately where it matters.
        assertEquals(message, response.getString("message"), response.toJSONString());
    }

    protected static String randomPhone() {
        // 139 plus eight zero-padded digits, e.g. 1234 gives 13900001234, so the result is always
        // 11 digits and passes MobileUtil.
        return "139" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
    }

    protected static String randomName(String prefix) {
        // Base 36 of a value below 2^30 is at most six characters, keeping names short with rare
        // collisions.
        return prefix + Integer.toString(ThreadLocalRandom.current().nextInt(1 << 30), 36);
    }

    /** Registers an account through /user/add and logs it in; answers the user with its token. */
    protected JSONObject newUser(String password) {
        String name = randomName("u");
        // Only success is checked for registration; the login answer supplies id, accountName and
        // token.
        ok(post("/user/add", null, JSON.parseObject("{\"nickname\":\"测试\"}").fluentPut("accountName", name).fluentPut("password", password)));
        return ok(get("/login", null, "accountName", name, "password", password));
    }
}
