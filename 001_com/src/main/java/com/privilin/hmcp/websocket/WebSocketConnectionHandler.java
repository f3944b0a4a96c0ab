/*
 * Gives every IWebSocketConnectionHandler callback a default that does nothing, so a handler can
 * subclass this and override only the events it needs. Any callback left alone drops its event
 * without effect.
 */
package com.privilin.hmcp.websocket;

import com.privilin.hmcp.websocket.interfaces.IWebSocketConnectionHandler;

/**
 * IWebSocketConnectionHandler with empty callbacks; override the ones needed.
 */
public class WebSocketConnectionHandler implements IWebSocketConnectionHandler {

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose(int code, String reason) {
    }

    @Override
    public void onMessage(String payload) {
    }

    @Override
    public void onMessage(byte[] payload, boolean isBinary) {
    }

    @Override
    public void onHeartBeat(HeartBeatState state, String reason) {
    }

    @Override
    public void onPing() {
    }

    @Override
    public void onPing(byte[] payload) {
    }

    @Override
    public void onPong() {
    }

    @Override
    public void onPong(byte[] payload) {
    }
}
