/*
 * A fuller answer: a numeric cid, apk and stream types, secret key and sign, resolution id,
 * state-change reason, the message server and the stream addresses.
 */
package com.privilin.hmcp.beans;

public class GetCloudServiceResult2 extends BaseResult {
    public long cid;
    public String apkType;
    public String secretKey;
    public String sign;
    public String streamType;
    public String resolutionId;
    public String stateChangeReason;
    public MessageServerInfo msgServInfo;
    public PlayStreamPayloadData addressInfo;
    /**
     * A WebRtcInfo can come both here and inside addressInfo, which also has a webRtcInfo field.
     */
    public WebRtcInfo webRtcInfo;
}
