/*
 * An int type and a string payload; SendSceneState sends one with a JSON payload.
 */
package com.privilin.hmcp.beans;

public class Message {
    public int type;
    public String payload;
}
