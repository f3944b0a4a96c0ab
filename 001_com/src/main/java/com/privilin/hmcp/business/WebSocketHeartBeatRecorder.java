package com.privilin.hmcp.business;

/** Counts the pings sent since the last pong; the heartbeat is normal while fewer than MAX_MISSED are unanswered. */
public class WebSocketHeartBeatRecorder {

    private static final int MAX_MISSED = WebSocketManager.PING_TIME_OUT_COUNT_MAX;
    private int mUnanswered;

    public synchronized void ping() {
        mUnanswered++;
    }

    public synchronized void pong() {
        mUnanswered = 0;
    }

    public synchronized boolean isNormal() {
        return mUnanswered < MAX_MISSED;
    }
}
