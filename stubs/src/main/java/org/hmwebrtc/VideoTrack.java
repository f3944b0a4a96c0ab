// Stand-in for the WebRTC engine (org.hmwebrtc, native upstream): the remote video track; it renders nothing to
// the sinks it is given.
package org.hmwebrtc;

public class VideoTrack {
    public void addSink(VideoSink sink) {
    }
}
