// Stand-in server (stubs/): the base of the local websocket stand-ins, Java-WebSocket on 127.0.0.1.
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.Framedata;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the local stand-in websocket servers (Java-WebSocket): binds 127.0.0.1 on a free port,
 * start() returns once it listens, stop() closes every connection. It answers ping frames until
 * setAnswerPings(false).
 * Java-WebSocket's selector may drop a connection's write interest just after a worker thread queued a
 * send on it (a reply from onMessage racing the end of the previous write), and the reply then waits
 * for the next send; a timer asks again every FLUSH_MS for the write of whatever is still queued.
 */
public abstract class LocalWebSocketServer extends WebSocketServer {

    private static final long FLUSH_MS = 50;

    private final CountDownLatch started = new CountDownLatch(1);
    private final Timer flusher = new Timer(getClass().getSimpleName() + "-flush", true);
    private volatile boolean answerPings = true;

    protected LocalWebSocketServer(Draft draft) {
        super(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(draft));
        setReuseAddr(true);
        setConnectionLostTimeout(0);
    }

    @Override
    public void start() {
        super.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("server did not start");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void stop() {
        flusher.cancel();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setAnswerPings(boolean answerPings) {
        this.answerPings = answerPings;
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        if (answerPings) super.onWebsocketPing(conn, f);
    }

    /** ws://127.0.0.1:port */
    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public void onStart() {
        flusher.schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket conn : getConnections()) {
                    if (conn.hasBufferedData()) {
                        onWriteDemand(conn);
                    }
                }
            }
        }, FLUSH_MS, FLUSH_MS);
        started.countDown();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println(getClass().getSimpleName() + ": " + ex);
    }
}
