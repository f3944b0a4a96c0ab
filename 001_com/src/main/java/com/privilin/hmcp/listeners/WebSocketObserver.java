/*
 * Observer of WebSocketManager sockets: told of each open or close by socket type and status code,
 * and handed each text message with its socket's type.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.business.WebSocketManager;

public interface WebSocketObserver {

    /** status: 1 = opened, 2 = closed. */
    void onObserver(WebSocketManager.WebSocketType webSocketType, int status);

    void onMessage(WebSocketManager.WebSocketType webSocketType, String message);
}
