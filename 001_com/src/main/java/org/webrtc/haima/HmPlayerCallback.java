package org.webrtc.haima;

/**
 * Playback measures of a stream: the first frame resolution, the stats of each period and the
 * times of the key frame.
 */
public interface HmPlayerCallback {
    void onFrameResolution(long width, long height);

    void onBitrate(long bitrate);

    void onFps(int fps);

    void onFrameDecode(int decodeTimeMs);

    void onIDRArrived(long timeMs);

    void onIDRDecoded(long timeMs);

    void onIDRRendered(long timeMs);
}
