// Stand-in for the cloud-play signalling server (external): socket.io (Engine.IO 3, Socket.IO protocol 4,
// websocket transport, any namespace) over Java-WebSocket on 127.0.0.1, a free port. It connects the default
// namespace itself after the open packet, answers a client's connect packet for another one, and answers each
// ping "2" of a client with "3". A client's "join"
// {to: room} binds it to that room and is answered by onMessage {type: join} and, unless offerOnJoin is off,
// an offer for the stream this server was made with; its "answer" is answered by the room's candidate. Every
// event a client emits is kept in received as [event, body]. sendOffer, sendCandidates, sendRemoveCandidates
// and kick act on a room's client; drop closes its transport without a socket.io disconnect.
package standin;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalServer extends LocalWebSocketServer {
    private static final int PING_INTERVAL_MS = 25000;

    public final List<JSONArray> received = new CopyOnWriteArrayList<>();
    public volatile boolean offerOnJoin = true;
    private final Map<String, WebSocket> rooms = new ConcurrentHashMap<>();
    private final String offerSdp;

    /** The offer describes a sendonly video stream (codec, size, frame rate, kbit/s) and opus audio. */
    public SignalServer(String codec, int width, int height, int fps, int kbps) {
        super(new Draft_6455());
        offerSdp = "v=0\r\no=- " + System.currentTimeMillis() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\nb=AS:" + kbps + "\r\na=mid:0\r\na=sendonly\r\n"
                + "a=rtpmap:96 " + codec + "/90000\r\na=framerate:" + fps + "\r\na=framesize:96 " + width + "-" + height + "\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sendonly\r\na=rtpmap:111 opus/48000/2\r\n";
        start();
    }

    /** http://127.0.0.1:port, as socket.io clients take it. */
    @Override
    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.send("0{\"sid\":\"" + UUID.randomUUID() + "\",\"upgrades\":[],\"pingInterval\":" + PING_INTERVAL_MS
                + ",\"pingTimeout\":20000}");
        conn.setAttachment("");
        conn.send("40");
    }

    /** "2" is a ping, "40/nsp," connects a namespace, "42" carries an event; the namespace prefix is kept per client. */
    @Override
    public void onMessage(WebSocket conn, String message) {
        if (message.equals("2")) {
            conn.send("3");
            return;
        }
        if (!message.startsWith("4") || message.length() < 2) {
            return;
        }
        String rest = message.substring(2);
        String nsp = rest.startsWith("/") ? rest.substring(0, rest.indexOf(',') + 1) : "";
        rest = rest.substring(nsp.length());
        try {
            if (message.charAt(1) == '0') {
                conn.setAttachment(nsp);
                conn.send("40" + nsp);
            } else if (message.charAt(1) == '2') {
                JSONArray event = new JSONArray(rest.replaceFirst("^\\d+", ""));
                received.add(event);
                onEvent(conn, event.getString(0), event.optJSONObject(1));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(message, e);
        }
    }

    private void onEvent(WebSocket conn, String event, JSONObject body) throws JSONException {
        String room = body == null ? null : body.optString("to");
        if ("join".equals(event) && room != null) {
            rooms.put(room, conn);
            send(room, new JSONObject().put("type", "join"));
            if (offerOnJoin) {
                sendOffer(room);
            }
        } else if ("answer".equals(event) && room != null) {
            sendCandidates(room);
        }
    }

    public void sendOffer(String room) throws JSONException {
        send(room, new JSONObject().put("type", "offer").put("payload", new JSONObject().put("sdp", offerSdp)));
    }

    public void sendCandidates(String room) throws JSONException {
        send(room, new JSONObject().put("type", "candidate").put("payload", candidate()));
    }

    public void sendRemoveCandidates(String room) throws JSONException {
        send(room, new JSONObject().put("type", "remove-candidates").put("candidates", new JSONArray().put(candidate())));
    }

    /** The server's own candidate, its loopback address, bundled on the first m= section. */
    private JSONObject candidate() throws JSONException {
        return new JSONObject().put("id", "0").put("label", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + getPort() + " typ host generation 0");
    }

    public void send(String room, JSONObject message) {
        WebSocket conn = rooms.get(room);
        conn.send("42" + conn.getAttachment() + new JSONArray().put("onMessage").put(message));
    }

    /** Disconnects the room's client from its namespace. */
    public void kick(String room) {
        WebSocket conn = rooms.remove(room);
        conn.send("41" + conn.getAttachment());
    }

    /** Closes the room's client's websocket, as a lost transport, with no socket.io disconnect. */
    public void drop(String room) {
        rooms.remove(room).closeConnection(1006, "transport dropped");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        rooms.values().remove(conn);
    }
}
