package com.privilin.hmcp.utils;

/** Settings of the SDK's DNS lookups, and the cid they are made for. */
public class DnsManager {

    public static final long DEFAULT_DNS_GET_TIME_OUT = 2000;
    public static final long DEFAULT_DNS_CHECK_INTERVAL = 60000;
    public static final long DEFAULT_DNS_RESET_IPV6_FLAG_TIME = 600000;
    public static final long DEFAULT_DNS_GRAY_ENABLE_PERCENT = 0;

    private static long sGetTimeOut = DEFAULT_DNS_GET_TIME_OUT;
    private static long sCheckInterval = DEFAULT_DNS_CHECK_INTERVAL;
    private static long sResetIpv6FlagTime = DEFAULT_DNS_RESET_IPV6_FLAG_TIME;
    private static long sGrayPercent = DEFAULT_DNS_GRAY_ENABLE_PERCENT;
    private static String sCid;

    public static void config(long getTimeOut, long checkInterval, long resetIpv6FlagTime, long grayPercent) {
        sGetTimeOut = getTimeOut;
        sCheckInterval = checkInterval;
        sResetIpv6FlagTime = resetIpv6FlagTime;
        sGrayPercent = grayPercent;
    }

    public static void reset(String cid) {
        sCid = cid;
    }
}
