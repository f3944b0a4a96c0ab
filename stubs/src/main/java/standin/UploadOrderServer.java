// Stand-in server (stubs/): the cloud instance's upload service on the instance sockets; see the class comment.
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the cloud instance's upload service, on the instance server's screen and upload
 * sockets. A start order ({"type":"upload_image","code":"start",...}) on the screen socket is
 * answered there with code 0, or with an error code from its checks: bid (10007) and cid (10008)
 * against this instance's, fileSize within 1024..maxFileSize (10002), a JPEG or PNG mimeType
 * (10003), a 32-digit hex md5sum (10004). The upload socket's handshake is refused unless its
 * query holds cid=<this instance's cid>, act=1 and proto=4. Binary frames on it are collected; the
 * end order there is checked against the start order (size 10005, md5 10004) and answered on the
 * screen socket with code 1.
 */
public class UploadOrderServer extends InstanceServer {

    private final String bid;
    private final String cid;
    private final long maxFileSize;
    private JSONObject pending;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public UploadOrderServer(String bid, String cid, long maxFileSize) {
        this.bid = bid;
        this.cid = cid;
        this.maxFileSize = maxFileSize;
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        String[] resource = request.getResourceDescriptor().split("\\?", 2);
        if (resource[0].endsWith("/upload")) {
            List<String> query = Arrays.asList(resource.length > 1 ? resource[1].split("&") : new String[0]);
            if (!query.contains("cid=" + cid) || !query.contains("act=1") || !query.contains("proto=4")) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "upload refused: " + resource[0]);
            }
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    protected synchronized void onScreenText(WebSocket conn, String text) {
        JSONObject order = order(text, "start");
        if (order == null) {
            super.onScreenText(conn, text);
            return;
        }
        long size = order.optLong("fileSize", -1);
        String type = order.optString("mimeType");
        if (!bid.equals(order.optString("bid"))) {
            conn.send(ack(10007, "bid does not match"));
        } else if (!cid.equals(order.optString("cid"))) {
            conn.send(ack(10008, "cid does not match"));
        } else if (size < 1024 || size > maxFileSize) {
            conn.send(ack(10002, "file size limit"));
        } else if (!"image/jpeg".equals(type) && !"image/png".equals(type)) {
            conn.send(ack(10003, "file type not supported"));
        } else if (!order.optString("md5sum").matches("[0-9a-fA-F]{32}")) {
            conn.send(ack(10004, "md5 is not valid"));
        } else {
            pending = order;
            received.reset();
            conn.send(ack(0, "ready"));
        }
    }

    @Override
    protected synchronized void onUploadBinary(WebSocket conn, ByteBuffer bytes) {
        if (pending != null) {
            received.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
        }
    }

    @Override
    protected synchronized void onUploadText(WebSocket conn, String text) {
        JSONObject order = order(text, "end");
        if (order == null) {
            return;
        }
        JSONObject start = pending;
        pending = null;
        byte[] data = received.toByteArray();
        if (start == null || !start.optString("fileName").equals(order.optString("fileName"))) {
            push("screen", ack(10005, "no start order for this file"));
        } else if (data.length != start.optLong("fileSize")) {
            push("screen", ack(10005, "file size does not match"));
        } else if (!md5(data).equalsIgnoreCase(start.optString("md5sum"))) {
            push("screen", ack(10004, "md5 does not match"));
        } else {
            push("screen", ack(1, "ok"));
        }
    }

    private static JSONObject order(String text, String code) {
        try {
            JSONObject order = new JSONObject(text);
            return "upload_image".equals(order.optString("type")) && code.equals(order.optString("code"))
                    ? order : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String ack(int code, String message) {
        try {
            return new JSONObject().put("type", "upload_image").put("code", String.valueOf(code))
                    .put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
