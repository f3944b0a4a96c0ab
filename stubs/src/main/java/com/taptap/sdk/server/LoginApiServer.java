// Stand-in for the login API server: the sign-in server (authorize, test qualification) and the SDK API server
// (token exchange and refresh, user info and detail, network probe), on 127.0.0.1 at a free port. Sessions are MAC
// tokens (kid, mac_key); a request signed with a token the server does not hold, e.g. a revoked one, is answered
// 401 "access_denied". The SDK finds it through the setting TdsApiClient.HOST_PROPERTY.
package com.taptap.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A sign-in token from authorize maps to its account in signIns, and login trades that token for a
 * new MAC session stored under its kid as kid, account and mac key; refresh drops the old kid
 * before handing out a new session. Every other path needs a MAC Authorization header whose
 * HMAC-SHA1, keyed with the session's mac key, matches the text built from ts, nonce, method, raw
 * path with query, and the Host header with its colon turned into a line break. Accounts get user
 * ids numbered from 1 in the order they first make a signed request, and any exception is answered
 * 500 with its class name.
 */
public class LoginApiServer {

    private static final Pattern MAC_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<String, String> signIns = new ConcurrentHashMap<>();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> userIds = new ConcurrentHashMap<>();
    private final Set<String> testers = ConcurrentHashMap.newKeySet();
    /** The X-UA header of the latest request to each path that sent one. */
    public final Map<String, String> userAgents = new ConcurrentHashMap<>();

    public LoginApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                send(exchange, 500, error(e.getClass().getSimpleName()));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The account's owner withdraws the session, as from another device. */
    public void revoke(String kid) {
        sessions.remove(kid);
    }

    /** The game's developer lets the account play test builds. */
    public void addTester(String account) {
        testers.add(account);
    }

    private void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (exchange.getRequestHeaders().containsKey("X-UA")) {
            userAgents.put(path, exchange.getRequestHeaders().getFirst("X-UA"));
        }
        if (path.equals("/oauth2/v1/authorize")) {
            String account = params.get("account");
            if (account == null || account.isEmpty() || account.equals("null")) {
                send(exchange, 400, error("login_required"));
                return;
            }
            String token = UUID.randomUUID().toString();
            signIns.put(token, account);
            send(exchange, 200, new JSONObject().put("token", token));
        } else if (path.equals("/api/v1/test-qualification")) {
            String account = auth == null ? null : signIns.get(auth.replaceFirst("^Bearer ", ""));
            if (account == null) {
                send(exchange, 401, error("invalid_token"));
                return;
            }
            send(exchange, 200, new JSONObject().put("qualified", testers.contains(account)));
        } else if (path.equals("/api/v1/login")) {
            String account = signIns.get(String.valueOf(params.get("token")));
            if (account == null) {
                send(exchange, 400, error("invalid_grant"));
                return;
            }
            send(exchange, 200, newSession(account));
        } else if (path.equals("/api/v1/ping")) {
            send(exchange, 200, new JSONObject().put("time", System.currentTimeMillis()));
        } else {
            String[] session = session(exchange, auth);
            if (session == null) {
                return;
            }
            String account = session[1];
            userIds.putIfAbsent(account, userIds.size() + 1);
            JSONObject user = new JSONObject().put("name", account).put("avatar", "")
                    .put("openid", digest(params.get("client_id") + "/" + account)).put("unionid", digest(account));
            if (path.equals("/api/v1/token/refresh")) {
                sessions.remove(session[0]);
                send(exchange, 200, newSession(account));
            } else if (path.equals("/api/v1/user/info")) {
                send(exchange, 200, user);
            } else if (path.equals("/api/v1/user/detail")) {
                send(exchange, 200, user.put("id", userIds.get(account)));
            } else {
                send(exchange, 404, error("not_found"));
            }
        }
    }

    private JSONObject newSession(String account) throws Exception {
        String kid = UUID.randomUUID().toString();
        String macKey = UUID.randomUUID().toString().replace("-", "");
        sessions.put(kid, new String[]{kid, account, macKey});
        return new JSONObject().put("kid", kid).put("mac_key", macKey).put("token_type", "mac")
                .put("mac_algorithm", "hmac-sha-1");
    }

    /** The session that signed the request; otherwise answers 401 and gives null. */
    private String[] session(HttpExchange exchange, String auth) throws Exception {
        if (auth == null || !auth.startsWith("MAC ")) {
            send(exchange, 401, error("not_logged_in"));
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = MAC_FIELD.matcher(auth);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        String[] session = sessions.get(String.valueOf(fields.get("id")));
        if (session == null) {
            send(exchange, 401, error("access_denied"));
            return null;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String query = exchange.getRequestURI().getRawQuery();
        String text = fields.get("ts") + "\n" + fields.get("nonce") + "\n" + exchange.getRequestMethod() + "\n"
                + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query) + "\n"
                + host.replace(":", "\n") + "\n\n";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(session[2].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        if (!Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).equals(fields.get("mac"))) {
            send(exchange, 401, error("invalid_signature"));
            return null;
        }
        return session;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }

    private static String digest(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).substring(0, 22);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String error(String error) {
        return "{\"error\":\"" + error + "\"}";
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
