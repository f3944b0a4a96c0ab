// Stand-in for the WebRTC engine (org.hmwebrtc): receives standard stats.
package org.hmwebrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
