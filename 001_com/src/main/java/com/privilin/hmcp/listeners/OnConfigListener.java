/*
 * Result of a config request: onSuccess with no data, or onFail with a message.
 */
package com.privilin.hmcp.listeners;

public interface OnConfigListener {

    void onSuccess();

    void onFail(String msg);
}
