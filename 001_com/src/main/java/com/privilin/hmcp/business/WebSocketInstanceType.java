/*
 * Three kinds of socket, each with the lowercase text getType returns; for example INPUT gives
 * "input".
 */
package com.privilin.hmcp.business;

public enum WebSocketInstanceType {
    ACCESS("access"),
    INPUT("input"),
    SCREEN("screen");

    private final String type;

    WebSocketInstanceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
