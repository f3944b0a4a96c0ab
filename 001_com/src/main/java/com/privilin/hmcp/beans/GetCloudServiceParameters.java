/*
 * Request data for the first form of the cloud-service request: the cloud and app ids, the channel
 * and signature, the play time, priority and resolution asked for, confirm and opType, the pay
 * string, bit rate, client type and orientation, and the client's network location.
 */
package com.privilin.hmcp.beans;

public class GetCloudServiceParameters implements IParameter {
    public String cloudId;
    public int appId;
    public String appName;
    public String appChannel;
    public String signature;
    public int playingTime;
    public int priority;
    public int confirm;
    public String resolution;
    public String knockKnock;
    public int opType;
    public String payStr;
    public int bitRate;
    public int clientType;
    public int orientation;
    public String envType;
    public boolean isArchive;
    public boolean syncRefresh;
    public String clientISP;
    public String clientProvince;
    public String clientCity;
    public String viewResolution;
    public String routingIp;
}
