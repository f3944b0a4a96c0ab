/*
 * Result of a save-game request: a boolean result on success, a message on failure.
 */
package com.privilin.hmcp.listeners;

public interface OnSaveGameCallBackListener {

    void success(boolean result);

    void fail(String msg);
}
