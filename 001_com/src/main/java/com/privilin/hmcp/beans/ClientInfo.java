/*
 * Holds the client's accessKeyId, package name, SDK version and channel id.
 */
package com.privilin.hmcp.beans;

public class ClientInfo {
    public String accessKeyId;
    public String clientPkgName;
    public String sdkVersion;
    public String channelId;
}
