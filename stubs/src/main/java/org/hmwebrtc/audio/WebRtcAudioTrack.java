// Stand-in for the WebRTC engine's audio output (org.hmwebrtc.audio, AudioTrack upstream): plays nothing,
// keeps the speaker mute switch.
package org.hmwebrtc.audio;

public class WebRtcAudioTrack {
    private static volatile boolean speakerMute;

    public static void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    public static boolean isSpeakerMute() {
        return speakerMute;
    }
}
