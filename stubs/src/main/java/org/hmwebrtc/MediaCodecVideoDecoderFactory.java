// Stand-in for the WebRTC engine (org.hmwebrtc, MediaCodec upstream): the decoder factory; it decodes nothing
// but tells which video codecs an answer may accept, from the H265 and force-VP8 switches.
package org.hmwebrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaCodecVideoDecoderFactory {
    private static boolean h265;
    public MediaCodecVideoDecoderFactory(EglBase.Context sharedContext) {
    }

    public static void turnOnH265(boolean on) {
        h265 = on;
    }

    List<String> getSupportedCodecs() {
        List<String> codecs = new ArrayList<>();
        if (!MediaCodecUtils.forceVp8) {
            codecs.add("H264");
            if (h265) {
                codecs.add("H265");
            }
        }
        codecs.add("VP8");
        return codecs;
    }
}
