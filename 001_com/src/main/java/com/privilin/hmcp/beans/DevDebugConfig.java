package com.privilin.hmcp.beans;

/**
 * Developer switches for the upload; both are off.
 */
public class DevDebugConfig {

    private boolean ignoreStartOrderAck;
    private boolean ignoreEndOrderAck;

    public boolean ignoreStartOrderAck() {
        return ignoreStartOrderAck;
    }

    public boolean ignoreEndOrderAck() {
        return ignoreEndOrderAck;
    }
}
