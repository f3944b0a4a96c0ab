/*
 * Result of initialisation: success with no data, or fail with a message.
 */
package com.privilin.hmcp.listeners;

public interface OnInitCallBackListener {

    void success();

    void fail(String msg);
}
