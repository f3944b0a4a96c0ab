// Stand-in server (stubs/): the cloud instance's input, screen and upload websockets, on 127.0.0.1; see the class comment.
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a cloud instance's websockets, all with the subprotocol privilin-cloud-protocol:
 * the input socket (path /input) answers "ping:<ms>" with "pong:<ms>" and "ping2:<clientMs>" with
 * "pong2:<clientMs>,<sentMs>,<halfOfHeldMs>", so that sentMs - halfOfHeldMs is its clock halfway through
 * the hold (it holds a ping2 for pong2Delay ms, at least 2, as an instance answers on its next tick, so
 * the third field is always positive); the screen socket
 * (/screen) and the upload socket (/upload, binary frames) hand what they get to the overridable
 * onScreenText, onUploadText and onUploadBinary. Other input text is kept in inputReceived.
 */
public class InstanceServer extends LocalWebSocketServer {

    public static final String PROTOCOL = "privilin-cloud-protocol";

    public final List<String> inputReceived = new CopyOnWriteArrayList<>();
    public final List<String> screenReceived = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private volatile long pong2Delay;

    public InstanceServer() {
        super(new Draft_6455(Collections.<IExtension>emptyList(), Collections.<IProtocol>singletonList(new Protocol(PROTOCOL))));
    }

    /** The url of one socket: "input", "screen" or "upload". */
    public String url(String socket) {
        return url() + "/" + socket;
    }

    public void setPong2Delay(long millis) {
        pong2Delay = millis;
    }

    /** Sends text to every open connection of one socket. */
    public void push(String socket, String text) {
        for (WebSocket conn : getConnections()) {
            if (socket.equals(conn.getAttachment())) conn.send(text);
        }
    }

    /** Screen socket text; by default kept in screenReceived. */
    protected void onScreenText(WebSocket conn, String text) {
        screenReceived.add(text);
    }

    /** Upload socket text (e.g. an end order); ignored by default. */
    protected void onUploadText(WebSocket conn, String text) {
    }

    /** Upload socket binary frame; by default it is sent back. */
    protected void onUploadBinary(WebSocket conn, ByteBuffer bytes) {
        conn.send(bytes);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor().split("\\?")[0];
        conn.setAttachment(path.substring(path.lastIndexOf('/') + 1));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String socket = conn.getAttachment();
        if ("screen".equals(socket)) {
            onScreenText(conn, message);
        } else if ("upload".equals(socket)) {
            onUploadText(conn, message);
        } else if (message.startsWith("ping:")) {
            conn.send("pong:" + message.substring(5));
        } else if (message.startsWith("ping2:")) {
            long received = System.currentTimeMillis();
            timer.schedule(() -> {
                if (conn.isOpen()) {
                    long sent = System.currentTimeMillis();
                    conn.send("pong2:" + message.substring(6) + "," + sent + "," + (sent - received) / 2);
                }
            }, Math.max(pong2Delay, 2), TimeUnit.MILLISECONDS);
        } else {
            inputReceived.add(message);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        if ("upload".equals(conn.getAttachment())) onUploadBinary(conn, bytes);
    }

    @Override
    public void stop() {
        timer.shutdownNow();
        super.stop();
    }
}
