/*
 * Result of updating the game UID: a boolean result, or a failure message.
 */
package com.privilin.hmcp.listeners;

public interface OnUpdataGameUIDListener {

    void success(boolean result);

    void fail(String msg);
}
