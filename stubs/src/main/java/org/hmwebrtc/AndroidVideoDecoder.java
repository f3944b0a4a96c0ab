// Stand-in for the WebRTC engine (org.hmwebrtc, MediaCodec decoder upstream): takes the shared-context switch,
// which changes nothing here, as the stand-in decodes no frames.
package org.hmwebrtc;

public class AndroidVideoDecoder {
    public static void setUseSharedContextFlag(boolean flag) {
    }
}
