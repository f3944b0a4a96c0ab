// Stand-in for the WebRTC engine (org.hmwebrtc): receives legacy stats.
package org.hmwebrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
