/*
 * Stand-in for WeChat's servers, used on this machine in place of the real ones. It is not a
 * rebuild of them: it answers from its input so that the service's own code can run.
 *  - WeChat sign-in, host api.weixin.qq.com: /sns/jscode2session, /sns/oauth2/access_token,
 *    /cgi-bin/token and /wxa/business/getuserphonenumber. The openid is derived from the code, and
 *    a phone code that is an 11-digit mobile number is answered as that phone number.
 *  - WeChat Pay (billing), host api.mch.weixin.qq.com: v2 XML /pay/unifiedorder and
 *    /secapi/pay/refund, v3 /v3/certificates, /v3/pay/transactions/app, /v3/pay/transactions/jsapi
 *    and /v3/pay/transactions/out-trade-no/{no}. Every order stays unpaid (NOTPAY), so no refund
 *    is accepted.
 * HTTPS on 127.0.0.1:443; the service reaches it through -Djdk.net.hosts.file and
 * -Djavax.net.ssl.trustStore, made with the keys below by bin/services.sh. JDK classes only.
 *
 *   java stubs/WeChat.java KEY_FOLDER APPID:SECRET[,APPID:SECRET...] MCHID:KEY:V3KEY[,...] [port=443]
 *
 * It speaks plain HTTP/1.1 over TLS itself, since the JDK's HttpServer changes the case of header
 * names and the pay SDK reads its Wechatpay-* headers case-sensitively.
 *
 * KEY_FOLDER holds tls.p12 (the TLS certificate) and platform.p12 (the platform key that signs v3
 * replies), both with the password changeit.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers WeChat sign-in and WeChat Pay calls over TLS, one thread per connection. serve parses
 * the request into an Exchange, route picks signIn, v2 or v3 by path, and send assembles the reply
 * bytes that serve writes back. sendXml adds a merchant-key sign, and sendV3 adds a platform-key
 * RSA signature. App secrets, merchant keys, issued access tokens and the platform key and
 * certificate are static state that main fills in before it accepts connections.
 */
public class WeChat {

    static final char[] PASSWORD = "changeit".toCharArray();
    static final Map<String, String> appSecrets = new HashMap<>();
    static final Map<String, String[]> merchants = new HashMap<>();
    static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    static final SecureRandom random = new SecureRandom();
    static PrivateKey platformKey;
    static X509Certificate platformCert;
    static String platformSerial;

    public static void main(String[] args) throws Exception {
        Path keys = Paths.get(args[0]);
        for (String pair : args[1].split(",")) {
            String[] p = pair.split(":");
            appSecrets.put(p[0], p[1]);
        }
        for (String mch : args[2].split(",")) {
            String[] p = mch.split(":");
            merchants.put(p[0], new String[] {p[1], p[2]});
        }
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;

        KeyStore platform = load(keys.resolve("platform.p12"));
        String alias = platform.aliases().nextElement();
        platformKey = (PrivateKey) platform.getKey(alias, PASSWORD);
        platformCert = (X509Certificate) platform.getCertificate(alias);
        platformSerial = platformCert.getSerialNumber().toString(16).toUpperCase();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keys.resolve("tls.p12")), PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given and no client certificate is demanded, so /secapi/pay/refund
        // is served without the merchant API certificate that WeChat Pay requires for that call
        // over mutual TLS.
        ssl.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("WeChat stand-in (sign-in and pay) on https://127.0.0.1:" + port);
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    /** One request a connection: the reply says Connection: close. */
    static void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Exchange exchange = new Exchange(requestLine[0], requestLine[1], headers, new String(body, StandardCharsets.UTF_8));
            try {
                route(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
            OutputStream out = socket.getOutputStream();
            out.write(exchange.reply.toByteArray());
            out.flush();
        } catch (java.io.EOFException | javax.net.ssl.SSLException e) {
            // a port probe, or a client that went away
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new java.io.EOFException();
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static class Exchange {
        final String method;
        final String path;
        final String rawQuery;
        final Map<String, String> headers;
        final String body;
        final Map<String, String> replyHeaders = new LinkedHashMap<>();
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();

        Exchange(String method, String target, Map<String, String> headers, String body) {
            this.method = method;
            int q = target.indexOf('?');
            this.path = q < 0 ? target : target.substring(0, q);
            this.rawQuery = q < 0 ? null : target.substring(q + 1);
            this.headers = headers;
            this.body = body;
        }
    }

    static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    static void route(Exchange exchange) throws Exception {
        String path = exchange.path;
        Map<String, String> query = new HashMap<>();
        String raw = exchange.rawQuery;
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String body = exchange.body;
        System.out.println(OffsetDateTime.now() + " " + exchange.method + " " + path);
        System.out.flush();
        if (path.startsWith("/v3/")) {
            v3(exchange, path, body);
        } else if (path.equals("/pay/unifiedorder") || path.equals("/secapi/pay/refund")) {
            v2(exchange, path, body);
        } else {
            send(exchange, 200, "application/json; charset=utf-8", signIn(path, query, body));
        }
    }

    // ---------------------------------------------------------------- sign-in

    static String signIn(String path, Map<String, String> query, String body) throws Exception {
        String appId = query.get("appid");
        switch (path) {
            case "/sns/jscode2session":
            case "/sns/oauth2/access_token": {
                String error = checkApp(appId, query.get("secret"));
                String code = path.endsWith("session") ? query.get("js_code") : query.get("code");
                if (error != null) {
                    return error;
                }
                if (code == null || code.isBlank()) {
                    return error(40029, "invalid code");
                }
                // The same appid and code always give the same openid, and a code can be used any
                // number of times, unlike WeChat, where a sign-in code is valid only once and only
                // for a short time.
                String openId = "o" + digest(appId + ":" + code).substring(0, 27);
                String sessionKey = Base64.getEncoder().encodeToString(HexFormat.of().parseHex(digest("session:" + code).substring(0, 32)));
                if (path.endsWith("session")) {
                    return "{\"openid\":\"" + openId + "\",\"session_key\":\"" + sessionKey + "\"}";
                }
                return "{\"access_token\":\"" + newToken() + "\",\"expires_in\":7200,\"refresh_token\":\"" + newToken()
                        + "\",\"openid\":\"" + openId + "\",\"scope\":\"snsapi_userinfo\"}";
            }
            case "/cgi-bin/token": {
                String error = checkApp(appId, query.get("secret"));
                if (error != null) {
                    return error;
                }
                String token = newToken();
                // Tokens are kept for the life of the process and never expire here, although the
                // reply says expires_in 7200; WeChat rejects an access token once that time has
                // passed.
                accessTokens.add(token);
                return "{\"access_token\":\"" + token + "\",\"expires_in\":7200}";
            }
            case "/wxa/business/getuserphonenumber": {
                if (!accessTokens.contains(String.valueOf(query.get("access_token")))) {
                    return error(40001, "invalid credential, access_token is invalid or not latest");
                }
                Matcher code = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
                if (!code.find() || !code.group(1).matches("1[3-9]\\d{9}")) {
                    return error(40029, "invalid code");
                }
                String phone = code.group(1);
                return "{\"errcode\":0,\"errmsg\":\"ok\",\"phone_info\":{\"phoneNumber\":\"" + phone + "\",\"purePhoneNumber\":\""
                        + phone + "\",\"countryCode\":\"86\",\"watermark\":{\"timestamp\":" + System.currentTimeMillis() / 1000 + "}}}";
            }
            default:
                return error(-1, "unknown api " + path);
        }
    }

    static String checkApp(String appId, String secret) {
        if (appId == null || !appSecrets.containsKey(appId)) {
            return error(40013, "invalid appid");
        }
        if (!appSecrets.get(appId).equals(secret)) {
            return error(40125, "invalid appsecret");
        }
        return null;
    }

    static String error(int code, String message) {
        return "{\"errcode\":" + code + ",\"errmsg\":\"" + message + "\"}";
    }

    static String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String digest(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ---------------------------------------------------------------- pay v2 (XML, MD5 or HMAC-SHA256 sign)

    static void v2(Exchange exchange, String path, String body) throws Exception {
        Map<String, String> request = new TreeMap<>();
        Matcher m = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)]]>|([^<]*))</\\1>", Pattern.DOTALL).matcher(body);
        while (m.find()) {
            request.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String[] merchant = merchants.get(request.get("mch_id"));
        String signType = request.getOrDefault("sign_type", "MD5");
        if (merchant == null || request.get("appid") == null) {
            sendXml(exchange, fail("appid 或 mch_id 无效"), null, signType);
            return;
        }
        if (!sign(request, merchant[0], signType).equals(request.get("sign"))) {
            sendXml(exchange, fail("签名错误"), null, signType);
            return;
        }
        Map<String, String> reply = new TreeMap<>();
        reply.put("return_code", "SUCCESS");
        reply.put("return_msg", "OK");
        reply.put("appid", request.get("appid"));
        reply.put("mch_id", request.get("mch_id"));
        reply.put("nonce_str", newToken().replaceAll("[-_]", "").substring(0, 16));
        if (path.equals("/pay/unifiedorder")) {
            for (String name : new String[] {"nonce_str", "body", "out_trade_no", "total_fee", "notify_url", "trade_type"}) {
                if (request.get(name) == null || request.get(name).isBlank()) {
                    sendXml(exchange, fail("缺少参数" + name), null, signType);
                    return;
                }
            }
            if (!request.get("total_fee").matches("[1-9]\\d*")) {
                sendXml(exchange, fail("total_fee 必须为正整数"), null, signType);
                return;
            }
            reply.put("result_code", "SUCCESS");
            reply.put("trade_type", request.get("trade_type"));
            reply.put("prepay_id", "wx" + System.currentTimeMillis() + newToken().replaceAll("[-_]", "").substring(0, 12));
        } else {
            for (String name : new String[] {"total_fee", "refund_fee"}) {
                if (request.get(name) == null || !request.get(name).matches("\\d+")) {
                    sendXml(exchange, fail(name + " 必须为整数"), null, signType);
                    return;
                }
            }
            reply.put("result_code", "FAIL");
            reply.put("err_code", "TRADE_STATE_ERROR");
            reply.put("err_code_des", "订单未支付，不能退款");
        }
        sendXml(exchange, reply, merchant[0], signType);
    }

    static Map<String, String> fail(String message) {
        Map<String, String> reply = new TreeMap<>();
        reply.put("return_code", "FAIL");
        reply.put("return_msg", message);
        return reply;
    }

    static String sign(Map<String, String> data, String key, String signType) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(data).entrySet()) {
            if (!e.getKey().equals("sign") && e.getValue() != null && !e.getValue().trim().isEmpty()) {
                text.append(e.getKey()).append('=').append(e.getValue().trim()).append('&');
            }
        }
        text.append("key=").append(key);
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        byte[] hash;
        if ("HMAC-SHA256".equals(signType)) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            hash = mac.doFinal(bytes);
        } else {
            hash = MessageDigest.getInstance("MD5").digest(bytes);
        }
        return HexFormat.of().withUpperCase().formatHex(hash);
    }

    static void sendXml(Exchange exchange, Map<String, String> reply, String key, String signType) throws Exception {
        if (key != null) {
            reply.put("sign", sign(reply, key, signType));
        }
        StringBuilder xml = new StringBuilder("<xml>");
        reply.forEach((k, v) -> xml.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
        send(exchange, 200, "text/xml; charset=utf-8", xml.append("</xml>").toString());
    }

    // ---------------------------------------------------------------- pay v3 (JSON, RSA-signed replies)

    static void v3(Exchange exchange, String path, String body) throws Exception {
        String auth = String.valueOf(exchange.headers.get("authorization"));
        Matcher mch = Pattern.compile("mchid=\"(\\w+)\"").matcher(auth);
        // Only the scheme prefix and the mchid are checked. The signature, serial_no, timestamp
        // and nonce in the header are not verified, whereas WeChat Pay checks the request
        // signature against the merchant's certificate.
        if (!auth.startsWith("WECHATPAY2-SHA256-RSA2048 ") || !mch.find() || !merchants.containsKey(mch.group(1))) {
            sendV3(exchange, 401, "{\"code\":\"SIGN_ERROR\",\"message\":\"Authorization 无效或商户号不存在\"}");
            return;
        }
        String method = exchange.method;
        if (method.equals("GET") && path.equals("/v3/certificates")) {
            sendV3(exchange, 200, certificates(merchants.get(mch.group(1))[1]));
        } else if (method.equals("POST") && (path.equals("/v3/pay/transactions/app") || path.equals("/v3/pay/transactions/jsapi"))) {
            // Only the presence of these two key names anywhere in the text is checked. WeChat Pay
            // parses the JSON and also rejects requests missing other required fields, such as
            // appid, mchid, description or notify_url.
            if (!body.contains("\"out_trade_no\"") || !body.contains("\"amount\"")) {
                sendV3(exchange, 400, "{\"code\":\"PARAM_ERROR\",\"message\":\"缺少 out_trade_no 或 amount\"}");
                return;
            }
            sendV3(exchange, 200, "{\"prepay_id\":\"wx" + System.currentTimeMillis() + newToken().replaceAll("[-_]", "").substring(0, 12) + "\"}");
        } else if (method.equals("GET") && path.startsWith("/v3/pay/transactions/out-trade-no/")) {
            // Any order number is answered as an existing unpaid order, whereas WeChat Pay answers
            // an order it does not know with a 404 ORDER_NOT_EXISTS error.
            String outTradeNo = path.substring(path.lastIndexOf('/') + 1);
            sendV3(exchange, 200, "{\"mchid\":\"" + mch.group(1) + "\",\"out_trade_no\":\"" + outTradeNo
                    + "\",\"trade_state\":\"NOTPAY\",\"trade_state_desc\":\"订单未支付\"}");
        } else {
            sendV3(exchange, 404, "{\"code\":\"NOT_FOUND\",\"message\":\"unknown api " + path + "\"}");
        }
    }

    /** The platform certificate, encrypted with the merchant's APIv3 key (AEAD_AES_256_GCM). */
    static String certificates(String apiV3Key) throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(platformCert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        String nonce = newToken().replaceAll("[-_]", "").substring(0, 12);
        String associatedData = "certificate";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, nonce.getBytes(StandardCharsets.UTF_8)));
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        String ciphertext = Base64.getEncoder().encodeToString(cipher.doFinal(pem.getBytes(StandardCharsets.UTF_8)));
        DateTimeFormatter format = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
        return "{\"data\":[{\"serial_no\":\"" + platformSerial + "\",\"effective_time\":\""
                + platformCert.getNotBefore().toInstant().atOffset(ZoneOffset.ofHours(8)).format(format) + "\",\"expire_time\":\""
                + platformCert.getNotAfter().toInstant().atOffset(ZoneOffset.ofHours(8)).format(format)
                + "\",\"encrypt_certificate\":{\"algorithm\":\"AEAD_AES_256_GCM\",\"nonce\":\"" + nonce
                + "\",\"associated_data\":\"" + associatedData + "\",\"ciphertext\":\"" + ciphertext + "\"}}]}";
    }

    static void sendV3(Exchange exchange, int status, String body) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(platformKey);
        signer.update((timestamp + "\n" + nonce + "\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        exchange.replyHeaders.put("Request-ID", UUID.randomUUID().toString());
        exchange.replyHeaders.put("Wechatpay-Serial", platformSerial);
        exchange.replyHeaders.put("Wechatpay-Timestamp", timestamp);
        exchange.replyHeaders.put("Wechatpay-Nonce", nonce);
        exchange.replyHeaders.put("Wechatpay-Signature", Base64.getEncoder().encodeToString(signer.sign()));
        send(exchange, status, "application/json; charset=utf-8", body);
    }

    static void send(Exchange exchange, int status, String contentType, String text) throws Exception {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
        exchange.replyHeaders.put("Content-Type", contentType);
        exchange.replyHeaders.put("Content-Length", String.valueOf(body.length));
        exchange.replyHeaders.put("Connection", "close");
        exchange.replyHeaders.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        exchange.reply.reset();
        exchange.reply.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        exchange.reply.write(body);
    }
}
