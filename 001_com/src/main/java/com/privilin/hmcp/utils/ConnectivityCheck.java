package com.privilin.hmcp.utils;

/** Settings of the connectivity check (host, port, and the gray share of users it runs for). */
public class ConnectivityCheck {

    private static String sHost;
    private static int sPort;
    private static int sGrayPercent;

    public static void config(String host, int port, int grayPercent) {
        sHost = host;
        sPort = port;
        sGrayPercent = grayPercent;
        LogUtils.d("ConnectivityCheck", "config " + host + ":" + port + " gray " + grayPercent);
    }
}
