/*
 * Writes the cid cache expiry (now plus interval, epoch ms) to the SDK preferences, and formats
 * epoch milliseconds as date-time text.
 */
package com.privilin.hmcp.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CountDownUtil {

    /** The cached cid may be sent again until now + interval. */
    public static void createCidCacheTimer(Context context, long interval) {
        DataUtils.getSharedInstance(context).putPreferences("cid_cache_expire_time", System.currentTimeMillis() + interval);
    }

    public static String toDateStr(long time) {
        // Locale.US keeps the digits ASCII on any device; the time zone is the device default.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }
}
