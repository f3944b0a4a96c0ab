/*
 * Wraps one Java-WebSocket client at a time in mClient. connect checks the URL and stores url,
 * subprotocols, headers, handler and options for reconnect, and open replaces any earlier client.
 * Library callbacks arrive on the client's own threads and are reposted through deliver, which
 * drops them once mClient no longer points at that client, so a replaced or dropped client cannot
 * reach the handler. mPinger is the heartbeat: started on open and rescheduled after each ping; a
 * pong clears the miss count, and too many misses drop the link as lost.
 */
package com.privilin.hmcp.websocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privilin.hmcp.websocket.exceptions.WebSocketException;
import com.privilin.hmcp.websocket.interfaces.IWebSocketConnectionHandler;
import com.privilin.hmcp.websocket.types.WebSocketOptions;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;

/**
 * A named websocket client connection (over Java-WebSocket). Callbacks and the automatic ping run
 * on the Looper of the thread that called connect, or on the main Looper if that thread has none.
 * A bare "ping2:" is sent stamped with the send time, and the receive time is appended to each
 * "pong2:" reply, so that the handler gets both client times of the round trip.
 */
public class WebSocketConnection {

    public static final String TAG = "WebSocketConnection";

    /**
     * A text message equal to this gets the send time appended; see sendMessage(String).
     */
    private static final String PING2 = "ping2:";
    /**
     * Incoming text that starts with this gets "," and the receive time appended.
     */
    private static final String PONG2 = "pong2:";

    private final String mName;
    private String mTag;
    private boolean mReconnected;
    private boolean mPingerDebug;

    private String mUrl;
    private String[] mSubprotocols;
    private Map<String, String> mHeaders;
    private IWebSocketConnectionHandler mHandler;
    private WebSocketOptions mOptions;
    private Handler mLooperHandler;
    /**
     * volatile because sendMessage, isConnected and cutOff may run on any thread while the Looper
     * thread clears or replaces it.
     */
    private volatile Client mClient;

    /**
     * Time the outstanding automatic ping was sent, 0 while none awaits a pong; it is only touched
     * on the Looper thread.
     */
    private long mPingSentTime;
    /**
     * Ticks that found the previous ping still without a pong; reset by each pong and on open.
     */
    private int mPingTimeoutCount;
    private long mPingPongCostTime = -1;

    private final Runnable mPinger = new Runnable() {
        @Override
        public void run() {
            Client client = mClient;
            if (client == null || !client.isOpen()) return;
            // With a max of 3 and a 10 s interval, a ping unanswered for 30 s ends the link: the
            // following ticks count 1 and 2 and still ping, and the tick that counts 3 drops
            // instead.
            if (mPingSentTime > 0 && ++mPingTimeoutCount >= mOptions.getAutoPingTimeoutCountMax()) {
                debug("no pong after " + mPingTimeoutCount + " pings");
                mHandler.onHeartBeat(IWebSocketConnectionHandler.HeartBeatState.SEND_PING_FAIL, "no pong after " + mPingTimeoutCount + " pings");
                drop(client, IWebSocketConnectionHandler.CLOSE_CONNECTION_LOST, "heartbeat timed out");
                return;
            }
            // Stamped before sending, so the measured cost includes the send itself.
            mPingSentTime = System.currentTimeMillis();
            try {
                client.sendPing();
            } catch (Exception e) {
                // closed meanwhile: its onClose follows
                return;
            }
            debug("ping sent");
            mHandler.onHeartBeat(IWebSocketConnectionHandler.HeartBeatState.SEND_PING_SUCCESS, null);
            // Rescheduled only after a successful send; the chain ends when the client closes or
            // drop removes it.
            mLooperHandler.postDelayed(this, mOptions.getAutoPingInterval() * 1000L);
        }
    };

    public WebSocketConnection(String name) {
        mName = name;
    }

    public void connect(String url, IWebSocketConnectionHandler handler, WebSocketOptions options) throws WebSocketException {
        connect(url, null, handler, options, null);
    }

    public void connect(String url, String[] subprotocols, IWebSocketConnectionHandler handler, WebSocketOptions options,
                        Map<String, String> headers) throws WebSocketException {
        // Only an open client blocks connect; one still connecting is closed and replaced by open.
        if (isConnected()) {
            throw new WebSocketException(mName + ": already connected");
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            throw new WebSocketException(mName + ": invalid url " + url, e);
        }
        if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
            throw new WebSocketException(mName + ": not a websocket url " + url);
        }
        mUrl = url;
        mSubprotocols = subprotocols;
        mHeaders = headers;
        // A null handler or null options get defaults, so later code never checks them for null.
        mHandler = handler != null ? handler : new WebSocketConnectionHandler();
        mOptions = options != null ? options : new WebSocketOptions();
        Looper looper = Looper.myLooper();
        // The Looper is fixed at each connect; reconnect keeps the one chosen by the last connect.
        mLooperHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        open(uri);
    }

    /**
     * Opens the last connected URL again with the same handler and options. Only allowed after
     * setReconnected(true).
     */
    public boolean reconnect() {
        // Also false when connect was never called or a client is still open.
        if (!mReconnected || mUrl == null || isConnected()) return false;
        debug("reconnect " + mUrl);
        // The stored URL already passed connect's URI parsing, so URI.create does not throw here.
        open(URI.create(mUrl));
        return true;
    }

    /** Closes the connection; the handler gets onClose(CLOSE_NORMAL, "cut off"). */
    public void cutOff() {
        Client client = mClient;
        if (client != null) drop(client, IWebSocketConnectionHandler.CLOSE_NORMAL, "cut off");
    }

    public boolean isConnected() {
        Client client = mClient;
        return client != null && client.isOpen();
    }

    public void sendMessage(String payload) {
        Client client = mClient;
        if (client == null || !client.isOpen()) {
            Log.w(TAG, mName + ": send on a closed connection");
            return;
        }
        try {
            // A payload of exactly "ping2:" sent at 1000 ms goes out as "ping2:1000"; anything
            // else, including "ping2:5", is sent unchanged.
            client.send(PING2.equals(payload) ? PING2 + System.currentTimeMillis() : payload);
        } catch (Exception e) {
            Log.w(TAG, mName + ": send failed " + e);
        }
    }

    public void sendMessage(byte[] payload, boolean isBinary) {
        Client client = mClient;
        if (client == null || !client.isOpen()) {
            Log.w(TAG, mName + ": send on a closed connection");
            return;
        }
        try {
            if (isBinary) {
                // Sent as a clone, so the caller may reuse its array once this returns.
                client.send(payload.clone());
            } else {
                // Non-binary bytes are decoded as UTF-8 and sent as a text frame.
                client.send(new String(payload, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, mName + ": send failed " + e);
        }
    }

    /** Milliseconds between the last automatic ping and its pong, -1 before the first pong. */
    public long getPingPongCostTime() {
        return mPingPongCostTime;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public void setReconnected(boolean reconnected) {
        mReconnected = reconnected;
    }

    public void setPingerDebug(boolean pingerDebug) {
        mPingerDebug = pingerDebug;
    }

    private void open(URI uri) {
        // Cleared before close so that the old client's callbacks fail the deliver check and reach
        // no handler.
        Client old = mClient;
        if (old != null) {
            mClient = null;
            old.close();
        }
        List<IProtocol> protocols = new ArrayList<>();
        if (mSubprotocols != null) {
            for (String protocol : mSubprotocols) protocols.add(new Protocol(protocol));
        }
        // Also accept a server that answers without a subprotocol.
        protocols.add(new Protocol(""));
        // No extensions are negotiated; the configured subprotocols are offered in their given
        // order.
        Client client = new Client(uri, new Draft_6455(Collections.<IExtension>emptyList(), protocols), mHeaders);
        // 0 turns off the library's own lost-connection check; mPinger does the heartbeat instead.
        client.setConnectionLostTimeout(0);
        // Set before connect so that callbacks from this client, which may come at once on its own
        // thread, pass the deliver check.
        mClient = client;
        client.connect();
    }

    private void drop(Client client, int code, String reason) {
        // Cleared first so this client's own onClose is discarded by deliver and the handler gets
        // only the code passed here.
        mClient = null;
        mLooperHandler.removeCallbacks(mPinger);
        if (code == IWebSocketConnectionHandler.CLOSE_CONNECTION_LOST) {
            // A lost link is torn down without a close handshake; other codes send a normal close
            // frame.
            client.closeConnection(CloseFrame.ABNORMAL_CLOSE, reason);
        } else {
            client.close(CloseFrame.NORMAL, reason);
        }
        // Captured now, so the posted close goes to this handler even if a later connect installs
        // another before it runs.
        IWebSocketConnectionHandler handler = mHandler;
        // Posted rather than called, so the handler hears of the close on the Looper thread after
        // the current code returns, even when cutOff runs elsewhere.
        mLooperHandler.post(() -> handler.onClose(code, reason));
    }

    private void debug(String message) {
        if (mPingerDebug) Log.d(TAG, mName + "[" + mTag + "] " + message);
    }

    private class Client extends WebSocketClient {

        /**
         * Whether onOpen was delivered for this client; it decides how a close code is translated.
         */
        private boolean mOpened;

        Client(URI uri, Draft_6455 draft, Map<String, String> headers) {
            super(uri, draft, headers, 0);
        }

        private void deliver(Runnable callback) {
            mLooperHandler.post(() -> {
                // Runs only while this client is still current; once drop, open or its own
                // delivered onClose has cleared or replaced mClient, later callbacks are dropped.
                if (mClient == this) callback.run();
            });
        }

        @Override
        protected void onSetSSLParameters(SSLParameters sslParameters) {
            super.onSetSSLParameters(sslParameters);
            // The library's TLS protocol defaults are replaced only when the options name
            // protocols.
            if (mOptions.getTLSEnabledProtocols() != null) sslParameters.setProtocols(mOptions.getTLSEnabledProtocols());
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            deliver(() -> {
                mOpened = true;
                // A fresh connection starts with no outstanding ping and no misses.
                mPingSentTime = 0;
                mPingTimeoutCount = 0;
                // An interval of 0 or less turns the automatic ping off; an interval of 10 posts
                // the first ping 10000 ms after open.
                if (mOptions.getAutoPingInterval() > 0) {
                    mLooperHandler.postDelayed(mPinger, mOptions.getAutoPingInterval() * 1000L);
                }
                mHandler.onOpen();
            });
        }

        @Override
        public void onMessage(String message) {
            // The receive time is taken on the socket thread before reposting: "pong2:1000"
            // arriving at 1040 becomes "pong2:1000,1040".
            String text = message.startsWith(PONG2) ? message + "," + System.currentTimeMillis() : message;
            deliver(() -> mHandler.onMessage(text));
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Copied into an array here on the socket thread, so the repost carries its own bytes
            // rather than the ByteBuffer.
            byte[] payload = new byte[bytes.remaining()];
            bytes.get(payload);
            deliver(() -> mHandler.onMessage(payload, true));
        }

        @Override
        public void onWebsocketPing(org.java_websocket.WebSocket conn, Framedata frame) {
            // super answers with a pong; the handler is only told of the ping.
            super.onWebsocketPing(conn, frame);
            byte[] payload = payloadOf(frame);
            deliver(() -> {
                if (payload.length == 0) mHandler.onPing();
                else mHandler.onPing(payload);
            });
        }

        @Override
        public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata frame) {
            // Taken on arrival, so the delay of the Looper repost does not count toward the cost.
            long received = System.currentTimeMillis();
            byte[] payload = payloadOf(frame);
            deliver(() -> {
                // A pong with no ping outstanding, such as one the server sends unasked, leaves
                // the cost unchanged but still resets the miss count.
                if (mPingSentTime > 0) mPingPongCostTime = received - mPingSentTime;
                mPingSentTime = 0;
                mPingTimeoutCount = 0;
                debug("pong after " + mPingPongCostTime + " ms");
                if (payload.length == 0) mHandler.onPong();
                else mHandler.onPong(payload);
                mHandler.onHeartBeat(IWebSocketConnectionHandler.HeartBeatState.RECEIVE_PANG_SUCCESS, null);
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            deliver(() -> {
                mClient = null;
                mLooperHandler.removeCallbacks(mPinger);
                // Before onOpen, NEVER_CONNECTED means the server could not be reached and any
                // other code is a server error; after it, ABNORMAL_CLOSE is a lost connection,
                // PROTOCOL_ERROR a protocol error and the rest normal.
                int ownCode = !mOpened ? (code == CloseFrame.NEVER_CONNECTED ? IWebSocketConnectionHandler.CLOSE_CANNOT_CONNECT
                        : IWebSocketConnectionHandler.CLOSE_SERVER_ERROR)
                        : code == CloseFrame.ABNORMAL_CLOSE ? IWebSocketConnectionHandler.CLOSE_CONNECTION_LOST
                        : code == CloseFrame.PROTOCOL_ERROR ? IWebSocketConnectionHandler.CLOSE_PROTOCOL_ERROR
                        : IWebSocketConnectionHandler.CLOSE_NORMAL;
                mHandler.onClose(ownCode, reason);
            });
        }

        @Override
        public void onError(Exception ex) {
            // Only logged; the handler gets no error callback from here.
            Log.w(TAG, mName + ": " + ex);
        }

        private byte[] payloadOf(Framedata frame) {
            // Reading advances the frame buffer to its end; an empty frame gives a zero-length
            // array, which the callers turn into the no-argument onPing or onPong.
            ByteBuffer data = frame.getPayloadData();
            byte[] payload = new byte[data.remaining()];
            data.get(payload);
            return payload;
        }
    }
}
