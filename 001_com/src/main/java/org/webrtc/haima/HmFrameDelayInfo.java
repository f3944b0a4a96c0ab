package org.webrtc.haima;

/**
 * Delay and receive measures of the video stream, updated from each stats report. The adapter
 * updates it while holding its monitor.
 */
public class HmFrameDelayInfo {

    private long netTime;
    private int renderTime;
    private long targetDelay;
    private int decodeTime;
    private long jitterBuffer;
    private long delayTime;
    private long nowDelayTime;
    private long nacksSent;
    private long frameRateOutput;
    private long frameWidthReceived;
    private long frameHeightReceived;
    private int reciveFrameCount;
    private long frameRateDecode;
    private int gameFps;
    private long bytesReceived;
    private long lastBytesReceived;
    private long bitrate;
    private long packetsReceived;
    private long packetsLost;
    private String contentType;
    private String codecName;
    private String codecImplementationName;
    private long currentRoundTripTime;

    /** Time from the call start to the connection, in ms. */
    public void setNetTime(long netTime) { this.netTime = netTime; }
    public long getNetTime() { return netTime; }
    public void setRenderTime(int renderTime) { this.renderTime = renderTime; }
    public int getRenderTime() { return renderTime; }
    public void setTargetDelay(long targetDelay) { this.targetDelay = targetDelay; }
    public long getTargetDelay() { return targetDelay; }
    public void setDecodeTime(int decodeTime) { this.decodeTime = decodeTime; }
    public int getDecodeTime() { return decodeTime; }
    public void setJitterBuffer(long jitterBuffer) { this.jitterBuffer = jitterBuffer; }
    public long getJitterBuffer() { return jitterBuffer; }
    public void setDelayTime(long delayTime) { this.delayTime = delayTime; }
    public long getDelayTime() { return delayTime; }
    public void setNowDelayTime(long nowDelayTime) { this.nowDelayTime = nowDelayTime; }
    public long getNowDelayTime() { return nowDelayTime; }
    public void setNacksSent(long nacksSent) { this.nacksSent = nacksSent; }
    public long getNacksSent() { return nacksSent; }
    public void setFrameRateOutput(long frameRateOutput) { this.frameRateOutput = frameRateOutput; }
    public long getFrameRateOutput() { return frameRateOutput; }
    public void setFrameWidthReceived(long frameWidthReceived) { this.frameWidthReceived = frameWidthReceived; }
    public long getFrameWidthReceived() { return frameWidthReceived; }
    public void setFrameHeightReceived(long frameHeightReceived) { this.frameHeightReceived = frameHeightReceived; }
    public long getFrameHeightReceived() { return frameHeightReceived; }
    public void setReciveFrameCount(int reciveFrameCount) { this.reciveFrameCount = reciveFrameCount; }
    public int getReciveFrameCount() { return reciveFrameCount; }
    public void setFrameRateDecode(long frameRateDecode) { this.frameRateDecode = frameRateDecode; }
    public long getFrameRateDecode() { return frameRateDecode; }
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
    public long getBytesReceived() { return bytesReceived; }
    public long getLastBytesReceived() { return lastBytesReceived; }
    public void setBitrate(long bitrate) { this.bitrate = bitrate; }
    public long getBitrate() { return bitrate; }
    public void setPacketsReceived(long packetsReceived) { this.packetsReceived = packetsReceived; }
    public long getPacketsReceived() { return packetsReceived; }
    public void setPacketsLost(long packetsLost) { this.packetsLost = packetsLost; }
    public long getPacketsLost() { return packetsLost; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public String getContentType() { return contentType; }
    public void setCodecName(String codecName) { this.codecName = codecName; }
    public String getCodecName() { return codecName; }
    public void setCodecImplementationName(String codecImplementationName) { this.codecImplementationName = codecImplementationName; }
    public String getCodecImplementationName() { return codecImplementationName; }
    /** Round trip time in ms. */
    public void setCurrentRoundTripTime(long currentRoundTripTime) { this.currentRoundTripTime = currentRoundTripTime; }
    public long getCurrentRoundTripTime() { return currentRoundTripTime; }
}
