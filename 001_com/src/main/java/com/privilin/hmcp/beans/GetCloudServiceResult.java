/*
 * An answer with a result id, a state-change reason, the stream addresses and a WebRTC block.
 */
package com.privilin.hmcp.beans;

public class GetCloudServiceResult extends BaseResult {
    public String resultId;
    public String stateChangeReason;
    public PlayStreamPayloadData addressInfo;
    public WebRtcInfo wWebRtcInfo;
}
