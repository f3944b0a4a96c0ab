package org.webrtc.haima;

/**
 * Delay and receive measures of the video stream, updated from each stats report. The adapter
 * updates it while holding its monitor. Measures that nothing reads are taken and dropped.
 */
public class HmFrameDelayInfo {

    private long netTime;
    private int decodeTime;
    private long delayTime;
    private long frameWidthReceived;
    private long frameHeightReceived;
    private int gameFps;
    private long bytesReceived;
    private long lastBytesReceived;
    private long bitrate;
    private String codecName;
    private long currentRoundTripTime;

    /** Time from the call start to the connection, in ms. */
    public void setNetTime(long netTime) { this.netTime = netTime; }
    public long getNetTime() { return netTime; }
    public void setRenderTime(int renderTime) { }
    public void setTargetDelay(long targetDelay) { }
    public void setDecodeTime(int decodeTime) { this.decodeTime = decodeTime; }
    public int getDecodeTime() { return decodeTime; }
    public void setJitterBuffer(long jitterBuffer) { }
    public void setDelayTime(long delayTime) { this.delayTime = delayTime; }
    public long getDelayTime() { return delayTime; }
    public void setNowDelayTime(long nowDelayTime) { }
    public void setNacksSent(long nacksSent) { }
    public void setFrameRateOutput(long frameRateOutput) { }
    public void setFrameWidthReceived(long frameWidthReceived) { this.frameWidthReceived = frameWidthReceived; }
    public long getFrameWidthReceived() { return frameWidthReceived; }
    public void setFrameHeightReceived(long frameHeightReceived) { this.frameHeightReceived = frameHeightReceived; }
    public long getFrameHeightReceived() { return frameHeightReceived; }
    public void setReciveFrameCount(int reciveFrameCount) { }
    public void setFrameRateDecode(long frameRateDecode) { }
    public void setGameFps(int gameFps) { this.gameFps = gameFps; }
    public int getGameFps() { return gameFps; }
    /**
     * Keeps the previous count as lastBytesReceived, so that the bytes of the last period are the
     * difference.
     */
    public void setBytesReceived(long bytesReceived) {
        this.lastBytesReceived = this.bytesReceived;
        this.bytesReceived = bytesReceived;
    }
    public long getLastBytesReceived() { return lastBytesReceived; }
    public void setBitrate(long bitrate) { this.bitrate = bitrate; }
    public long getBitrate() { return bitrate; }
    public void setPacketsReceived(long packetsReceived) { }
    public void setPacketsLost(long packetsLost) { }
    public void setContentType(String contentType) { }
    public void setCodecName(String codecName) { this.codecName = codecName; }
    public String getCodecName() { return codecName; }
    public void setCodecImplementationName(String codecImplementationName) { }
    /** Round trip time in ms. */
    public void setCurrentRoundTripTime(long currentRoundTripTime) { this.currentRoundTripTime = currentRoundTripTime; }
    public long getCurrentRoundTripTime() { return currentRoundTripTime; }
}
