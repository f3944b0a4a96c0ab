/*
 * A wider form of the same request data: besides the cloud id, app, channel, play time, priority,
 * resolution, bit rate and orientation, it carries the user, the archive source, the component to
 * start, the streaming types, the SDK ability flags and the demo test ids. toString serializes it
 * with fastjson.
 */
package com.privilin.hmcp.beans;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class GetCloudServiceParametersV2 implements IParameter {
    public boolean ahead;
    public String cloudId;
    public String extraId;
    public String appName;
    public String archiveFromBid;
    public String archiveFromUserId;
    public String appChannel;
    public UserInfo2 userInfo;
    public String configInfo;
    public String cToken;
    public String envType;
    public int playingTime;
    public int priority;
    public String resolution;
    public String payStr;
    public int bitRate;
    public int clientType;
    public int orientation;
    public boolean isArchive;
    public String protoData;
    public int noInputTimeout;
    public String clientISP;
    public String clientProvince;
    public String clientCity;
    public boolean syncRefresh;
    public String routingIp;
    public String viewResolution;
    public List<String> streamingTypes;
    public boolean support2k;
    public int componentType;
    public String action;
    public String componentName;
    public int imeType;
    public IntentExtraData extraData;
    public boolean demoTest;
    public int demoTestInterfaceId;
    public int demoTestInstanceId;
    /**
     * sdkAbility is a long array, so fastjson writes it as a JSON array of numbers.
     */
    public long[] sdkAbility;
    public boolean h264SeiDataReportEnable;
    /**
     * sdkUserDeviceInfo is a fastjson JSONObject, so it is written as a nested object, whereas the
     * String fields such as configInfo are written as quoted text.
     */
    public JSONObject sdkUserDeviceInfo;

    @Override
    public String toString() {
        return com.alibaba.fastjson.JSON.toJSONString(this);
    }
}
