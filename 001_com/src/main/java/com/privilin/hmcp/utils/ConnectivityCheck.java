package com.privilin.hmcp.utils;

/** Settings of the connectivity check (host, port, and the gray share of users it runs for); nothing in this part checks, so they are only logged. */
public class ConnectivityCheck {

    public static void config(String host, int port, int grayPercent) {
        LogUtils.d("ConnectivityCheck", "config " + host + ":" + port + " gray " + grayPercent);
    }
}
