package com.privilin.hmcp.websocket.exceptions;

/**
 * Thrown by WebSocketConnection.connect when a connection can't be started: a bad URL, or a
 * connection that is still open.
 */
public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }

    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
