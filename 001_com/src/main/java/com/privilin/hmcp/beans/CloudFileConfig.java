package com.privilin.hmcp.beans;

/**
 * Upload settings from the configure meta info; url, bid and cid are filled in by each upload.
 */
public class CloudFileConfig {

    private static final int FILE_CACHE_SIZE_MAX = 2;

    public String url;
    public String bid;
    public String cid;

    private long ackTimeout = 3000;
    private int fileSegmentCoefficient = 2;
    private int fileCacheSize = 1;
    private long stokenValidTime = 120000L;

    public long getAckTimeout() {
        return ackTimeout;
    }

    public void setAckTimeout(long ackTimeout) {
        this.ackTimeout = ackTimeout;
    }

    public int getFileSegmentCoefficient() {
        return fileSegmentCoefficient;
    }

    /**
     * Values below 1 are ignored: the segment size is 1024 times the coefficient.
     */
    public void setFileSegmentCoefficient(int fileSegmentCoefficient) {
        if (fileSegmentCoefficient > 0) {
            this.fileSegmentCoefficient = fileSegmentCoefficient;
        }
    }

    public int getFileCacheSize() {
        return fileCacheSize;
    }

    public void setFileCacheSize(int fileCacheSize) {
        if (fileCacheSize > 0) {
            this.fileCacheSize = Math.min(fileCacheSize, FILE_CACHE_SIZE_MAX);
        }
    }

    public long getStokenValidTime() {
        return stokenValidTime;
    }

    public void setStokenValidTime(long stokenValidTime) {
        this.stokenValidTime = stokenValidTime;
    }
}
