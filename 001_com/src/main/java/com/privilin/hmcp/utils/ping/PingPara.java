/*
 * Plain holder of ping settings: gray share, interval, count and target host.
 */
package com.privilin.hmcp.utils.ping;

public class PingPara {
    public long pingGrayPercent;
    public long pingInterval;
    public long pingCount;
    public String pingHost;
}
