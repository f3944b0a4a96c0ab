// Stand-in for the WebRTC engine (org.hmwebrtc): keeps the force-VP8 switch the decoder factory reads.
package org.hmwebrtc;

public class MediaCodecUtils {
    static boolean forceVp8;

    public static void setForceVp8(boolean force) {
        forceVp8 = force;
    }
}
