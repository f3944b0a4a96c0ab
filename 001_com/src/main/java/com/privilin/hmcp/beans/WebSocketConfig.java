/*
 * Socket timing settings with plain getters and setters and no checks, so any int, including zero
 * or a negative one, is stored as given.
 */
package com.privilin.hmcp.beans;

public class WebSocketConfig {

    /**
     * interval, delay and trace start at 0 until they are set.
     */
    private int interval;
    private int delay;
    private int trace;
    /**
     * pingInterval defaults to 10 and pingTimeOutCountMax to 3; IWebSocket.setConfig takes the
     * whole object.
     */
    private int pingInterval = 10;
    private int pingTimeOutCountMax = 3;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getTrace() {
        return trace;
    }

    public void setTrace(int trace) {
        this.trace = trace;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }

    public int getPingTimeOutCountMax() {
        return pingTimeOutCountMax;
    }

    public void setPingTimeOutCountMax(int pingTimeOutCountMax) {
        this.pingTimeOutCountMax = pingTimeOutCountMax;
    }
}
