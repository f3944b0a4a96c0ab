package org.webrtc.privilin;

import java.util.Map;

/**
 * WebRTC switches, taken from the server's meta values.
 */
public class HmRtcGlobalConfig {

    public static boolean useSharedContext;
    public static boolean forceVP8Format;
    private static boolean sOpenH265;
    private static int sDropCandidatePercent;

    public static void parseRtcConfig(Map<String, String> meta) {
        if (meta == null) {
            return;
        }
        sOpenH265 = "1".equals(meta.get("rtc_open_h265"));
        useSharedContext = "1".equals(meta.get("rtc_use_shared_context"));
        forceVP8Format = "1".equals(meta.get("rtc_force_vp8"));
        try {
            sDropCandidatePercent = Integer.parseInt(meta.get("rtc_drop_candidate_gray_percent"));
        } catch (Exception e) {
            sDropCandidatePercent = 0;
        }
    }

    public static boolean openH265() {
        return sOpenH265;
    }

    /** Whether the client's own candidates are dropped in this room (a gray share of rooms). */
    public static boolean dropClientCandidate(String roomId) {
        return roomId != null && Math.abs(roomId.hashCode() % 100) < sDropCandidatePercent;
    }
}
