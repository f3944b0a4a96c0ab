package com.privilin.hmcp.business;

import java.util.ArrayList;
import java.util.List;

/**
 * The ping2 schedule, "rtt,interval;rtt,interval;…": the first pair whose round-trip threshold
 * (ms) the measured round trip reaches gives the interval (s). E.g. "20,10;10,20;0,60".
 */
public class IntervalUtils {

    private static final int DEFAULT_INTERVAL_MS = 60 * 1000;
    private final List<long[]> mSteps = new ArrayList<>();
    private boolean mInitSuccess;

    public IntervalUtils(String spec) {
        try {
            for (String step : spec.split(";")) {
                String[] pair = step.split(",");
                mSteps.add(new long[]{Long.parseLong(pair[0].trim()), Long.parseLong(pair[1].trim())});
            }
            mInitSuccess = !mSteps.isEmpty();
        } catch (Exception e) {
            mSteps.clear();
        }
    }

    public boolean isInitSuccess() {
        return mInitSuccess;
    }

    /** Interval in ms for this round trip (ms). */
    public int getIntervalTimeByUseTime(long useTime) {
        for (long[] step : mSteps) {
            if (useTime >= step[0]) {
                return (int) (step[1] * 1000);
            }
        }
        return DEFAULT_INTERVAL_MS;
    }
}
