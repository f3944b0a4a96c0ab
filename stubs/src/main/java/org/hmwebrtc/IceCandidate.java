// Stand-in for the WebRTC engine (org.hmwebrtc): an ICE candidate, a plain value.
package org.hmwebrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    /** True for a host candidate, gathered from a local interface. */
    public boolean isHostGenaration() {
        return sdp.contains(" typ host");
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
