/*
 * Stand-in for Aliyun, used on this machine in place of the real cloud: a small working replacement
 * for the SMS API (dysmsapi, action SendSms) and for OSS (PutObject, GetObject, DeleteObject in path
 * style), reached by the real Aliyun SDKs through the service's settings (aliyun.sms-endpoint,
 * aliyun.endpoint). JDK classes only.
 *
 *   java stubs/Aliyun.java [port=18081] [storage folder=target/stubs/oss]
 *
 * Every SMS that is sent is printed to standard output (phone, sign name, template, parameter), so
 * the code in it can be read from the log. OSS objects are files under the storage folder.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

public class Aliyun {

    static Path storage;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        storage = Paths.get(args.length > 1 ? args[1] : "target/stubs/oss").toAbsolutePath();
        Files.createDirectories(storage);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/") || path.isEmpty()) {
                    sms(exchange);
                } else {
                    oss(exchange, path.substring(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Aliyun stand-in (SMS and OSS) on 127.0.0.1:" + port + ", objects in " + storage);
    }

    /** SendSms: the parameters come in the query string or a form body. */
    static void sms(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String requestId = UUID.randomUUID().toString().toUpperCase();
        if (!"SendSms".equals(params.get("Action"))) {
            smsError(exchange, requestId, "InvalidAction.NotFound", "Specified api is not found, please check your url and method.");
            return;
        }
        // Only the presence of these four parameters is checked; AccessKeyId, Signature and
        // whether the sign name and template exist are ignored here, while Aliyun's SendSms
        // verifies the request signature and rejects unknown sign names and templates.
        for (String name : new String[] {"PhoneNumbers", "SignName", "TemplateCode", "TemplateParam"}) {
            if (params.get(name) == null || params.get(name).isBlank()) {
                smsError(exchange, requestId, "Missing" + name, name + " is mandatory for this action.");
                return;
            }
        }
        System.out.printf("%s SMS phone=%s signName=%s template=%s param=%s%n", LocalDateTime.now(),
                params.get("PhoneNumbers"), params.get("SignName"), params.get("TemplateCode"), params.get("TemplateParam"));
        System.out.flush();
        String bizId = System.currentTimeMillis() + "^0";
        String body = "{\"RequestId\":\"" + requestId + "\",\"Code\":\"OK\",\"Message\":\"OK\",\"BizId\":\"" + bizId + "\"}";
        send(exchange, 200, "application/json;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void smsError(HttpExchange exchange, String requestId, String code, String message) throws IOException {
        String body = "{\"RequestId\":\"" + requestId + "\",\"HostId\":\"dysmsapi.aliyuncs.com\",\"Code\":\"" + code
                + "\",\"Message\":\"" + message + "\"}";
        send(exchange, 400, "application/json;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Path style: /bucket/key. */
    static void oss(HttpExchange exchange, String bucketAndKey) throws Exception {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        Path file = storage.resolve(URLDecoder.decode(bucketAndKey.replace("+", "%2B"), StandardCharsets.UTF_8)).normalize();
        // Any bucket name is accepted and its folder appears on the first PUT, whereas real OSS
        // answers NoSuchBucket for a bucket that does not exist.
        if (!file.startsWith(storage) || bucketAndKey.indexOf('/') < 0) {
            ossError(exchange, requestId, 400, "InvalidObjectName", "The specified object is not valid.", bucketAndKey);
            return;
        }
        switch (exchange.getRequestMethod()) {
            case "PUT": {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                send(exchange, 200, null, new byte[0]);
                System.out.println(LocalDateTime.now() + " OSS put " + bucketAndKey + " (" + body.length + " bytes)");
                break;
            }
            case "GET":
            case "HEAD": {
                if (!Files.isRegularFile(file)) {
                    ossError(exchange, requestId, 404, "NoSuchKey", "The specified key does not exist.", bucketAndKey);
                    return;
                }
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    send(exchange, 200, "application/octet-stream", body);
                }
                break;
            }
            case "DELETE":
                Files.deleteIfExists(file);
                exchange.sendResponseHeaders(204, -1);
                System.out.println(LocalDateTime.now() + " OSS delete " + bucketAndKey);
                break;
            default:
                ossError(exchange, requestId, 405, "MethodNotAllowed", "The specified method is not allowed.", bucketAndKey);
        }
    }

    static void ossError(HttpExchange exchange, String requestId, int status, String code, String message, String key)
            throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n  <Key>"
                + key + "</Key>\n</Error>\n";
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        send(exchange, status, "application/xml", body.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
