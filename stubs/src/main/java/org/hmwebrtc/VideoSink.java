// Stand-in for the WebRTC engine (org.hmwebrtc): a consumer of video frames.
package org.hmwebrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
