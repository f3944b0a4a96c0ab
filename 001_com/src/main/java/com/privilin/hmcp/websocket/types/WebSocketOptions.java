package com.privilin.hmcp.websocket.types;

/**
 * Connection options. The automatic ping sends a ping frame every autoPingInterval seconds (0 or
 * less turns it off); after autoPingTimeoutCountMax intervals in a row without a pong the
 * connection is closed with IWebSocketConnectionHandler.CLOSE_CONNECTION_LOST.
 */
public class WebSocketOptions {

    private int mAutoPingInterval = 10;
    private int mAutoPingTimeoutCountMax = 3;
    private String[] mTLSEnabledProtocols;

    public int getAutoPingInterval() {
        return mAutoPingInterval;
    }

    public void setAutoPingInterval(int autoPingInterval) {
        mAutoPingInterval = autoPingInterval;
    }

    public int getAutoPingTimeoutCountMax() {
        return mAutoPingTimeoutCountMax;
    }

    public void setAutoPingTimeoutCountMax(int autoPingTimeoutCountMax) {
        mAutoPingTimeoutCountMax = autoPingTimeoutCountMax;
    }

    public String[] getTLSEnabledProtocols() {
        return mTLSEnabledProtocols;
    }

    public void setTLSEnabledProtocols(String[] tlsEnabledProtocols) {
        mTLSEnabledProtocols = tlsEnabledProtocols;
    }
}
