/*
 * One network test's record: the action, ids, url, DNS, result and message, with start, response
 * and total times.
 */
package com.privilin.hmcp.beans;

public class NetTestData {
    /**
     * index stays at -1 until it is set.
     */
    public int index = -1;
    public String action;
    public String cid;
    public String uid;
    public String url;
    public String transId;
    public String packageName;
    public String result;
    public String msg;
    public String DNS;
    public long startTime;
    public long responseTime;
    public long time;
}
