// Stand-in for the WebRTC engine (org.hmwebrtc, native upstream): the remote video track; it keeps its sinks
// and renders nothing to them.
package org.hmwebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }
}
