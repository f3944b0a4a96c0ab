/*
 * Where a WebRTC stream connects: the coTurn url, the signal url and the room id.
 */
package com.privilin.hmcp.beans;

public class WebRtcInfo {
    public String coTurnUrl;
    public String signalUrl;
    public String roomId;
}
