/*
 * An answer carrying a numeric cid, a channel, a sign and a secret key, the message-server address
 * and a full ConfigureResult.
 */
package com.privilin.hmcp.beans;

public class ContronResult extends BaseResult {
    public long cid;
    public String appChannel;
    public String sign;
    public String secretKey;
    public MessageServerInfo msgServInfo;
    public ConfigureResult config;
}
