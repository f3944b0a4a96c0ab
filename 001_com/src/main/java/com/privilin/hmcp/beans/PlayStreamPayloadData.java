/*
 * Stream addresses: video, audio and input urls, and a WebRtcInfo block.
 */
package com.privilin.hmcp.beans;

public class PlayStreamPayloadData {
    public String videoUrl;
    public String audioUrl;
    public String inputUrl;
    public WebRtcInfo webRtcInfo;
}
