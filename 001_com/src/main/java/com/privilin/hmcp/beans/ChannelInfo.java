/*
 * One entry of CheckCloudServiceResult's channel list: a cid, a package name and a channel.
 */
package com.privilin.hmcp.beans;

public class ChannelInfo {
    public String cid;
    public String pkgName;
    public String appChannel;
}
