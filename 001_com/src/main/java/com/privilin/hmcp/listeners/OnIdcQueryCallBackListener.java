/*
 * Result of an IDC query: a url and an ip on success, a message on failure.
 */
package com.privilin.hmcp.listeners;

public interface OnIdcQueryCallBackListener {

    void success(String url, String ip);

    void fail(String msg);
}
