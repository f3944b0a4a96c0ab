package com.privilin.hmcp.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Samples of a download speed test (KB/s, one a sample period). The speed is the mean of the
 * samples after the first skipNumber ones, leaving out those more than
 * standardDeviationCoefficient standard deviations from the mean.
 */
public class SpeedGather {

    private final URLInfo mUrlInfo;
    private final List<Float> mSamples = new ArrayList<>();

    public SpeedGather(URLInfo urlInfo) {
        mUrlInfo = urlInfo;
    }

    public void addSample(float kbPerSecond) {
        mSamples.add(kbPerSecond);
    }

    public float getSpeed() {
        int skip = Math.min(Math.max(mUrlInfo.skipNumber, 0), Math.max(mSamples.size() - 1, 0));
        List<Float> samples = mSamples.subList(skip, mSamples.size());
        if (samples.isEmpty()) {
            return -1;
        }
        float mean = mean(samples, 0, Float.MAX_VALUE);
        if (mUrlInfo.standardDeviationCoefficient <= 0) {
            return mean;
        }
        double variance = 0;
        for (float sample : samples) {
            variance += (sample - mean) * (sample - mean);
        }
        float limit = (float) Math.sqrt(variance / samples.size()) * mUrlInfo.standardDeviationCoefficient;
        return mean(samples, mean, limit);
    }

    private static float mean(List<Float> samples, float center, float limit) {
        float sum = 0;
        int count = 0;
        for (float sample : samples) {
            if (Math.abs(sample - center) <= limit) {
                sum += sample;
                count++;
            }
        }
        return count == 0 ? center : sum / count;
    }

    public static class URLInfo {
        public String url;
        /** Seconds the test lasts at most; 0 = until the file ends. */
        public int playTime;
        public int skipNumber;
        public float peakRateCoefficient;
        public float standardDeviationCoefficient;
    }
}
