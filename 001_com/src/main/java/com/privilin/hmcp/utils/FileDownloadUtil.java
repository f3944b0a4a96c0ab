/*
 * Runs two background jobs on plain HttpURLConnection threads. advertDownloadFile copies a url
 * into a file while isAllowDownloadFlag stays true; speedTest reads the url given to setURLInfo,
 * feeds KB/s samples to a SpeedGather and posts its result to the main thread. setURLInfo must
 * come before speedTest, and stopSpeedTest ends the read loop and suppresses the callback.
 */
package com.privilin.hmcp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the advert video, and measures the download speed of a test file. */
public class FileDownloadUtil {

    private static final String TAG = "FileDownloadUtil";
    private static final int SAMPLE_PERIOD_MS = 100;

    /**
     * Read on every loop turn; clearing it stops the copy after the current buffer.
     */
    public boolean isAllowDownloadFlag;
    private SpeedGather.URLInfo mUrlInfo;
    /**
     * volatile because stopSpeedTest runs on a different thread than the measuring loop.
     */
    private volatile boolean mStopped;

    public interface OnSpeedTestCompletionListener {
        void onCompletion(float speed, SpeedGather gather);
    }

    /** Saves the file under the app's files folder, then records its name as "advert_name". */
    public void advertDownloadFile(final Context context, final String url, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                        byte[] buffer = new byte[8192];
                        for (int n; isAllowDownloadFlag && (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // Checked again so that a download stopped by the flag does not set
                    // advert_name.
                    if (isAllowDownloadFlag) {
                        DataUtils.getSharedInstance(context).putPreferences("advert_name", fileName);
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "advertDownloadFile " + url + ": " + e);
                }
            }
        }).start();
    }

    public void setURLInfo(SpeedGather.URLInfo urlInfo) {
        mUrlInfo = urlInfo;
    }

    public void stopSpeedTest() {
        mStopped = true;
    }

    /** Downloads the test url for playTime seconds at most; the listener gets the speed in KB/s (-1 and no gather on failure) on the main thread. */
    public void speedTest(Context context, final OnSpeedTestCompletionListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                SpeedGather gather = new SpeedGather(mUrlInfo);
                float speed;
                try {
                    measure(gather);
                    speed = gather.getSpeed();
                } catch (Exception e) {
                    LogUtils.e(TAG, "speedTest " + mUrlInfo.url + ": " + e);
                    speed = -1;
                }
                final float result = speed;
                // A negative speed, from an exception or from getSpeed with no samples, hands null
                // instead of the gather.
                final SpeedGather finalGather = speed < 0 ? null : gather;
                // A stopped test posts nothing, so the listener is not called.
                if (!mStopped) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCompletion(result, finalGather);
                        }
                    });
                }
            }
        }).start();
    }

    private void measure(SpeedGather gather) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrlInfo.url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            long start = System.currentTimeMillis();
            // playTime 0 or less sets no time limit; playTime 5 ends reading 5000 ms after the
            // start.
            long end = mUrlInfo.playTime > 0 ? start + mUrlInfo.playTime * 1000L : Long.MAX_VALUE;
            long sampleStart = start;
            long sampleBytes = 0;
            for (int n; !mStopped && (n = in.read(buffer)) > 0; ) {
                sampleBytes += n;
                long now = System.currentTimeMillis();
                // A sample closes once 100 ms or more have passed: 40960 bytes over 200 ms gives
                // 40960 / 1024 * 1000 / 200 = 200 KB/s.
                if (now - sampleStart >= SAMPLE_PERIOD_MS) {
                    gather.addSample(sampleBytes / 1024f * 1000f / (now - sampleStart));
                    sampleStart = now;
                    sampleBytes = 0;
                }
                // The limit is checked only after a read returns, so a stalled read can run past
                // it.
                if (now >= end) {
                    break;
                }
            }
            long now = System.currentTimeMillis();
            // The leftover shorter than a period is still sampled; max(..., 1) prevents a division
            // by zero when it took 0 ms.
            if (sampleBytes > 0) {
                gather.addSample(sampleBytes / 1024f * 1000f / Math.max(now - sampleStart, 1));
            }
        } finally {
            connection.disconnect();
        }
    }
}
