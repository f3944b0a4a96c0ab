/*
 * Resolves the url's host with InetAddress.getAllByName on a new thread and reports through
 * Comparable.compareTo, whose return value is ignored.
 */
package com.privilin.hmcp.utils;

import android.net.Uri;

import java.net.InetAddress;

/** Looks up the host of a url on a background thread and hands "host:addresses" (or "host:fail:reason") to the callback. */
public class NetTestUtil {

    public void isNetWorkAvailableOfDNS(final String url, final Comparable<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null url, or one with no host, gives host null, shown as "null:";
                // getAllByName(null) then returns the loopback address instead of failing.
                String host = url == null ? null : Uri.parse(url).getHost();
                StringBuilder result = new StringBuilder(String.valueOf(host)).append(':');
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(host);
                    for (int i = 0; i < addresses.length; i++) {
                        result.append(i > 0 ? "," : "").append(addresses[i].getHostAddress());
                    }
                } catch (Exception e) {
                    result.append("fail:").append(e.getMessage());
                }
                // The callback runs on this worker thread, not on the main thread.
                callback.compareTo(result.toString());
            }
        }).start();
    }
}
