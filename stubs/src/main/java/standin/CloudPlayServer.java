// Stand-in server (stubs/): the cloud-play service, HTTP on 127.0.0.1; see the class comment.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cloud-play service (the SDK's HTTP API, HmcpRequestManager's actions), on
 * 127.0.0.1 with the JDK's HTTP server. It dispatches POST /s/rest/api on the action id, decrypts
 * the request's client, device and data (AES as the SDK sends them), and keeps real state: the
 * device ids it issued, users and their tokens, games, the cids it allotted with their secret keys
 * and signs, archives per user and game, live pushes and pin codes. Wrong requests get error codes.
 * GET /download?size=N serves N bytes (speed test file, advert video). The access socket address it
 * hands out is set with setAccessSocketUrl (e.g. an AccessServer checking signs with issued()).
 */
public class CloudPlayServer {

    public static final int ERR_BAD_REQUEST = 10001;
    public static final int ERR_ACCESS_KEY = 10002;
    public static final int ERR_TOKEN = 10212;
    public static final int ERR_DEVICE = 20106;
    public static final int ERR_STATE_CHANGED_211 = 20303;
    public static final int ERR_STATE_CHANGED_201 = 20126;
    public static final int ERR_UNKNOWN_GAME = 20201;
    public static final int ERR_UNKNOWN_CID = 20404;
    public static final int ERR_PIN = 22101;
    public static final int ERR_LIVE = 22301;

    /** One allotted cloud instance. */
    public static class Cid {
        public long cid;
        public String uid, pkg, appChannel, cToken, secretKey, sign, resolution;
        public boolean released;
        /** Streams over WebRTC alone: a refresh hands out no addressInfo. */
        public boolean webRtcOnly;
        public long startTime;
        public int refreshes;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpServer server;
    private final String accessKey;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> games = new HashMap<>();
    private final Set<String> devices = new HashSet<>();
    private final Map<Long, Cid> cids = new HashMap<>();
    private final Set<String> archives = new HashSet<>();
    private final Map<String, String> lives = new HashMap<>();
    private final Map<Long, String> pins = new HashMap<>();
    private final Set<String> controlSigns = new HashSet<>();
    /** Action ids in the order they came. */
    public final List<Integer> actions = new ArrayList<>();
    /** The decrypted data of each request, in order. */
    public final List<JSONObject> requests = new ArrayList<>();
    /** The configuration (action 108) as the SDK's ConfigureResult fields. */
    public final JSONObject config = new JSONObject();
    private long nextDevice = 5001, nextCid = 1001, nextResult = 1;
    private final String instanceUrl, signalUrl;
    private String accessSocketUrl;
    private String minimumSpeed = "0";

    public CloudPlayServer(String accessKey) throws IOException {
        this.accessKey = accessKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s/rest/api", this::api);
        server.createContext("/download", this::download);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        instanceUrl = "ws://127.0.0.1:" + server.getAddress().getPort();
        signalUrl = base;
        config.put("setDataInfo", metas("loading_bg_color_value", "202020"));
        config.put("interactiveTalkInfo", metas("ime_type", "0"));
        config.put("switchInfo", new JSONArray());
        config.put("webrtcResolutionInfo", resolutions("1", "2"));
        config.put("resolutionInfo", resolutions("3", "4"));
        config.put("minimumBitRate", 1000);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:port/s/rest/api, the address the SDK is pointed at. */
    public String url() {
        return baseUrl() + "/s/rest/api";
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setAccessSocketUrl(String url) {
        accessSocketUrl = url;
    }

    public void setMinimumSpeed(String kbPerSecond) {
        minimumSpeed = kbPerSecond;
    }

    public synchronized void addUser(String uid, String token) {
        tokens.put(uid, token);
    }

    /** A game, with its apkType: PooledWithRestart, PooledWithoutRestart or NotPooled. */
    public synchronized void addGame(String pkg, String apkType) {
        games.put(pkg, apkType);
    }

    public synchronized void forgetDevice(String deviceId) {
        devices.remove(deviceId);
    }

    public synchronized Cid cid(long cid) {
        return cids.get(cid);
    }

    public synchronized boolean hasArchive(String uid, String pkg) {
        return archives.contains(uid + "/" + pkg);
    }

    public synchronized String live(String livingId) {
        return lives.get(livingId);
    }

    public synchronized String pin(long cid) {
        return pins.get(cid);
    }

    /** Whether this sign was issued for this cid (the access socket's check). */
    public synchronized boolean issued(String cid, String sign) {
        try {
            Cid c = cids.get(Long.parseLong(cid));
            return c != null && !c.released && (sign.equals(c.sign) || controlSigns.contains(cid + "/" + sign));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int size = Integer.parseInt(query.replaceAll("^size=(\\d+).*$", "$1"));
        exchange.sendResponseHeaders(200, size);
        byte[] chunk = new byte[8192];
        try (OutputStream out = exchange.getResponseBody()) {
            for (int left = size; left > 0; left -= chunk.length) {
                RANDOM.nextBytes(chunk);
                out.write(chunk, 0, Math.min(left, chunk.length));
            }
        } catch (IOException e) {
            // the client stopped reading
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            answer = handle(exchange);
        } catch (Exception e) {
            answer = error(ERR_BAD_REQUEST, "100000000", "bad request: " + e);
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject handle(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        JSONObject post = JSON.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        JSONObject action = post.getJSONObject("action");
        int a = action.getIntValue("actionId");
        if (query == null || !query.contains("a=" + a)) {
            return error(ERR_BAD_REQUEST, "100000000", "action id differs from the url's");
        }
        actions.add(a);
        String randomKey = action.getString("randomKey");
        String key;
        Cid keyCid = null;
        if (a == 201 || a == 202 || a == 214) {
            keyCid = cids.get(Long.parseLong(randomKey));
            if (keyCid == null) {
                return error(ERR_UNKNOWN_CID, "100" + a + "404", "unknown cid " + randomKey);
            }
            key = keyCid.secretKey.toLowerCase();
        } else {
            key = ("and0123456789012" + randomKey).toLowerCase();
        }
        JSONObject client = JSON.parseObject(decrypt(post.getString("client"), key));
        JSONObject data = JSON.parseObject(decrypt(post.getString("data"), key));
        JSON.parseObject(decrypt(post.getString("device"), key));
        requests.add(data);
        if (!accessKey.equals(client.getString("accessKeyId"))) {
            return error(ERR_ACCESS_KEY, "100" + a + "002", "unknown access key");
        }
        String deviceId = action.getString("deviceId");
        if (a != 104 && a != 110 && !devices.contains(deviceId)) {
            return error(ERR_DEVICE, "100" + a + "106", "unknown device " + deviceId);
        }
        switch (a) {
            case 104: return deviceId(data);
            case 108: return configure(data);
            case 110: return specialInfo();
            case 112: case 113: return archive(a, data);
            case 201: return refresh(keyCid, data);
            case 202: return stopService(keyCid, data);
            case 211: return apply(data);
            case 214: return switchUser(keyCid, data);
            case 217: return playing(data);
            case 218: return release(data);
            case 219: case 223: return living(a, data);
            case 220: return pinCode(data);
            case 221: return control(data);
            default: return error(ERR_BAD_REQUEST, "100000000", "unknown action " + a);
        }
    }

    private JSONObject deviceId(JSONObject data) {
        if (data.getIntValue("type") != 2) {
            return error(ERR_BAD_REQUEST, "100104010", "unknown client type");
        }
        long id = nextDevice++;
        devices.add(String.valueOf(id));
        JSONObject r = ok();
        r.put("deviceId", id);
        r.put("countlyUrl", baseUrl() + "/countly");
        r.put("countlyAppKey", "app-" + accessKey);
        r.put("serverTimestamp", System.currentTimeMillis());
        return r;
    }

    private JSONObject configure(JSONObject data) {
        String pkg = data.getString("packageName");
        if (pkg != null && !pkg.isEmpty() && !games.containsKey(pkg)) {
            return error(ERR_UNKNOWN_GAME, "100108201", "unknown game " + pkg);
        }
        JSONObject r = (JSONObject) config.clone();
        r.putAll(ok());
        return r;
    }

    private JSONObject specialInfo() {
        JSONObject r = ok();
        r.put("url", baseUrl() + "/download?size=" + (4 << 20));
        r.put("ip", "127.0.0.1");
        r.put("minimumSpeed", minimumSpeed);
        return r;
    }

    private JSONObject userError(JSONObject user) {
        String uid = user == null ? null : user.getString("userId");
        if (uid == null || !tokens.containsKey(uid) || !tokens.get(uid).equals(user.getString("userToken"))) {
            return error(ERR_TOKEN, "100010212", "user token invalid");
        }
        return null;
    }

    private JSONObject apply(JSONObject data) {
        JSONObject user = data.getJSONObject("userInfo");
        JSONObject err = userError(user);
        String pkg = data.getString("appName");
        if (err != null) {
            return err;
        }
        if (!games.containsKey(pkg)) {
            return error(ERR_UNKNOWN_GAME, "100211201", "unknown game " + pkg);
        }
        if (data.getString("cToken") == null || data.getString("cToken").isEmpty()) {
            return error(ERR_BAD_REQUEST, "100211010", "no cToken");
        }
        Cid c = null;
        String cached = data.getString("cloudId");
        if (cached != null && !cached.isEmpty()) {
            c = cids.get(Long.parseLong(cached));
            if (c == null || c.released || !c.uid.equals(user.getString("userId")) || !c.pkg.equals(pkg)) {
                JSONObject r = error(ERR_STATE_CHANGED_211, "100211303", "the cached instance is gone");
                r.put("stateChangeReason", "released");
                return r;
            }
        }
        if (c == null) {
            c = new Cid();
            c.cid = nextCid++;
            c.uid = user.getString("userId");
            c.pkg = pkg;
            c.startTime = System.currentTimeMillis();
            cids.put(c.cid, c);
        }
        c.appChannel = data.getString("appChannel");
        c.cToken = data.getString("cToken");
        c.resolution = data.getString("resolution");
        c.secretKey = randomHex(32);
        c.sign = randomHex(16);
        JSONObject r = ok();
        r.put("cid", c.cid);
        r.put("secretKey", c.secretKey);
        r.put("sign", c.sign);
        r.put("apkType", games.get(pkg));
        r.put("streamType", data.getJSONArray("streamingTypes").getString(0));
        r.put("resolutionId", c.resolution);
        JSONObject socket = new JSONObject();
        socket.put("socketUrl", accessSocketUrl);
        r.put("msgServInfo", socket);
        r.put("addressInfo", address(c));
        r.put("webRtcInfo", webRtc(c));
        return r;
    }

    private JSONObject refresh(Cid c, JSONObject data) {
        if (c.released) {
            JSONObject r = error(ERR_STATE_CHANGED_201, "100201126", "the instance was released");
            r.put("stateChangeReason", "released");
            return r;
        }
        if (!c.sign.equals(data.getString("signature"))) {
            return error(ERR_BAD_REQUEST, "100201010", "wrong signature");
        }
        c.refreshes++;
        c.resolution = data.getString("resolution");
        JSONObject r = ok();
        r.put("resultId", String.valueOf(nextResult++));
        if (!c.webRtcOnly) {
            r.put("addressInfo", address(c));
        }
        r.put("wWebRtcInfo", webRtc(c));
        return r;
    }

    private JSONObject stopService(Cid c, JSONObject data) {
        if (c.released) {
            return error(ERR_UNKNOWN_CID, "100202404", "the instance was released");
        }
        c.released = true;
        if (System.currentTimeMillis() - c.startTime >= data.getIntValue("archiveMinSeconds") * 1000L) {
            archives.add(c.uid + "/" + c.pkg);
        }
        return ok();
    }

    private JSONObject switchUser(Cid c, JSONObject data) {
        JSONObject user = data.getJSONObject("userInfo");
        if (c.released || data.getLongValue("cloudId") != c.cid) {
            return error(ERR_UNKNOWN_CID, "100214404", "unknown cid");
        }
        if (!tokens.containsKey(user.getString("userId"))) {
            return error(ERR_TOKEN, "100214212", "unknown user");
        }
        c.uid = user.getString("userId");
        c.sign = randomHex(16);
        JSONObject r = ok();
        r.put("sign", c.sign);
        return r;
    }

    private JSONObject playing(JSONObject data) {
        JSONObject err = userError(data.getJSONObject("userInfo"));
        if (err != null) {
            return err;
        }
        JSONArray list = new JSONArray();
        for (Cid c : cids.values()) {
            if (!c.released && c.uid.equals(data.getJSONObject("userInfo").getString("userId"))) {
                JSONObject info = new JSONObject();
                info.put("cid", String.valueOf(c.cid));
                info.put("pkgName", c.pkg);
                info.put("appChannel", c.appChannel);
                list.add(info);
            }
        }
        JSONObject r = ok();
        r.put("channelInfoList", list);
        return r;
    }

    private JSONObject archive(int a, JSONObject data) {
        JSONObject user = data.getJSONObject("userInfo");
        JSONObject err = userError(user);
        if (err != null) {
            return err;
        }
        String uid = user.getString("userId");
        String pkg = data.getString("pkgName");
        JSONObject r = ok();
        if (a == 113) {
            r.put("hasArchive", archives.contains(uid + "/" + pkg));
        } else {
            boolean playing = false;
            for (Cid c : cids.values()) {
                playing |= !c.released && c.uid.equals(uid) && c.pkg.equals(pkg);
            }
            r.put("ifCanPlay", !playing);
        }
        return r;
    }

    private JSONObject release(JSONObject data) {
        Cid c = cids.get(data.getLongValue("cid"));
        JSONObject user = data.getJSONObject("userInfo");
        if (c == null || c.released || user == null || !c.uid.equals(user.getString("userId"))) {
            return error(ERR_UNKNOWN_CID, "100218404", "unknown cid");
        }
        if (!c.cToken.equals(data.getString("cToken"))) {
            return error(ERR_BAD_REQUEST, "100218010", "wrong cToken");
        }
        c.released = true;
        return ok();
    }

    private Cid activeCid(String cid) {
        try {
            Cid c = cids.get(Long.parseLong(cid));
            return c == null || c.released ? null : c;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject living(int a, JSONObject data) {
        String livingId = data.getString("livingId");
        if (activeCid(data.getString("cid")) == null) {
            return error(ERR_UNKNOWN_CID, "100" + a + "404", "unknown cid");
        }
        if (a == 219) {
            String url = data.getString("pushStreamUrl");
            if (lives.containsKey(livingId) || url == null || url.isEmpty()) {
                return error(ERR_LIVE, "100219301", "live push exists or has no url");
            }
            lives.put(livingId, data.getString("cid") + " " + url);
        } else if (lives.get(livingId) == null || !lives.get(livingId).startsWith(data.getString("cid") + " ")) {
            return error(ERR_LIVE, "100223301", "no such live push");
        } else {
            lives.remove(livingId);
        }
        return ok();
    }

    private JSONObject pinCode(JSONObject data) {
        Cid c = activeCid(data.getString("cid"));
        if (c == null) {
            return error(ERR_UNKNOWN_CID, "100220404", "unknown cid");
        }
        String pin = String.valueOf(100000 + RANDOM.nextInt(900000));
        pins.put(c.cid, pin);
        JSONObject r = ok();
        r.put("pinCode", pin);
        return r;
    }

    private JSONObject control(JSONObject data) {
        Cid c = activeCid(data.getString("masterId"));
        if (c == null || !data.getString("pin").equals(pins.get(c.cid))) {
            return error(ERR_PIN, "100221101", "wrong master or pin");
        }
        pins.remove(c.cid);
        String sign = randomHex(16);
        controlSigns.add(c.cid + "/" + sign);
        JSONObject r = ok();
        r.put("cid", c.cid);
        r.put("appChannel", c.appChannel);
        r.put("sign", sign);
        r.put("secretKey", c.secretKey);
        JSONObject socket = new JSONObject();
        socket.put("socketUrl", accessSocketUrl);
        r.put("msgServInfo", socket);
        JSONObject conf = (JSONObject) config.clone();
        conf.putAll(ok());
        r.put("config", conf);
        return r;
    }

    private JSONObject address(Cid c) {
        JSONObject address = new JSONObject();
        address.put("videoUrl", instanceUrl + "/video?cid=" + c.cid);
        address.put("audioUrl", instanceUrl + "/audio?cid=" + c.cid);
        address.put("inputUrl", instanceUrl + "/input?cid=" + c.cid);
        return address;
    }

    private JSONObject webRtc(Cid c) {
        JSONObject rtc = new JSONObject();
        rtc.put("coTurnUrl", "turn:127.0.0.1:3478");
        rtc.put("signalUrl", signalUrl);
        rtc.put("roomId", "room-" + c.cid);
        return rtc;
    }

    private static JSONArray metas(String... kv) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < kv.length; i += 2) {
            JSONObject meta = new JSONObject();
            meta.put("k", kv[i]);
            meta.put("v", kv[i + 1]);
            list.add(meta);
        }
        return list;
    }

    private static JSONArray resolutions(String... ids) {
        JSONArray list = new JSONArray();
        for (String id : ids) {
            JSONObject info = new JSONObject();
            info.put("id", id);
            list.add(info);
        }
        return list;
    }

    private static JSONObject ok() {
        JSONObject r = new JSONObject();
        r.put("code", 0);
        r.put("msg", "ok");
        return r;
    }

    private static JSONObject error(int code, String errorCode, String errorMsg) {
        JSONObject r = new JSONObject();
        r.put("code", code);
        r.put("msg", errorMsg);
        r.put("errorCode", errorCode);
        r.put("errorMsg", errorMsg);
        return r;
    }

    private static String decrypt(String base64, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static String randomHex(int length) {
        StringBuilder builder = new StringBuilder();
        while (builder.length() < length) {
            builder.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return builder.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
