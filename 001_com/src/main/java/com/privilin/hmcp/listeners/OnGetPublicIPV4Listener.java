/*
 * Result of a public IPv4 lookup: the address text on success, an error text on failure.
 */
package com.privilin.hmcp.listeners;

public interface OnGetPublicIPV4Listener {

    void success(String ipv4);

    void fail(String error);
}
