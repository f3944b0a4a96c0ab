package com.privilin.hmcp.websocket.interfaces;

/**
 * Callbacks of a WebSocketConnection, delivered on the Looper of the thread that called connect.
 * The close codes given to onClose are the client's own reasons, never the wire codes.
 */
public interface IWebSocketConnectionHandler {

    /** The close handshake completed, started by either side. */
    int CLOSE_NORMAL = 1;
    /** No connection could be made to the server. */
    int CLOSE_CANNOT_CONNECT = 2;
    /** The heartbeat timed out (no pong for autoPingTimeoutCountMax pings), or the link dropped. */
    int CLOSE_CONNECTION_LOST = 3;
    /** The peer broke the websocket protocol. */
    int CLOSE_PROTOCOL_ERROR = 4;
    /** The server refused the websocket handshake, e.g. with an HTTP error. */
    int CLOSE_SERVER_ERROR = 6;

    enum HeartBeatState {
        /** The heartbeat timed out; the connection is closed next. */
        SEND_PING_FAIL,
        /** A ping frame was sent. */
        SEND_PING_SUCCESS,
        /** The pong to the last ping arrived. */
        RECEIVE_PANG_SUCCESS
    }

    void onOpen();

    void onClose(int code, String reason);

    void onMessage(String payload);

    void onMessage(byte[] payload, boolean isBinary);

    void onHeartBeat(HeartBeatState state, String reason);

    void onPing();

    void onPing(byte[] payload);

    void onPong();

    void onPong(byte[] payload);
}
