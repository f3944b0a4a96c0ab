package com.privilin.hmcp.utils;

/** Settings of the SDK's DNS lookups, and the cid they are made for; nothing in this part looks up, so none is kept. */
public class DnsManager {

    public static final long DEFAULT_DNS_GET_TIME_OUT = 2000;
    public static final long DEFAULT_DNS_CHECK_INTERVAL = 60000;
    public static final long DEFAULT_DNS_RESET_IPV6_FLAG_TIME = 600000;
    public static final long DEFAULT_DNS_GRAY_ENABLE_PERCENT = 0;

    public static void config(long getTimeOut, long checkInterval, long resetIpv6FlagTime, long grayPercent) {
    }

    public static void reset(String cid) {
    }
}
