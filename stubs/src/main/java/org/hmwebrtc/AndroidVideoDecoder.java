// Stand-in for the WebRTC engine (org.hmwebrtc, MediaCodec decoder upstream): keeps the shared-context switch.
package org.hmwebrtc;

public class AndroidVideoDecoder {
    static boolean useSharedContext;

    public static void setUseSharedContextFlag(boolean flag) {
        useSharedContext = flag;
    }
}
