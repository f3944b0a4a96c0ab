/*
 * Keeps session fields as public statics and an in-memory event list. recordEvent builds
 * "id;time;data"; once init has set a url, each event gets a "transid.seq;" prefix and is
 * appended. Before init it goes to sCache only while the cache is open, and init replays the cache
 * through the same path.
 */
package com.privilin.hmcp.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics client: events are kept in order, each stamped with the session's transaction id and a
 * sequence number. Events recorded before init are held only while the cache is open.
 */
public class CountlyUtil {

    private static final String TAG = "CountlyUtil";
    /**
     * Only the newest 1000 events are kept; adding the 1001st drops the oldest.
     */
    private static final int MAX_EVENTS = 1000;

    public static String mAccessKey;
    public static String mChannelId;
    public static String mDeviceID;
    public static String mCloudID;
    public static String mLastCloudID;
    public static String mTransid = "";
    public static String mUID;
    public static long mServerTimestamp;
    public static int mSEQ;
    public static boolean isCheckErrorCode;

    private static String sUrl;
    private static boolean sCacheOpen;
    private static final List<String> sEvents = new ArrayList<>();
    private static final List<String> sCache = new ArrayList<>();

    public static synchronized void openCache() {
        sCacheOpen = true;
    }

    public static synchronized void closeCache() {
        sCacheOpen = false;
        sCache.clear();
    }

    public static synchronized void init(Context context, String url, String appKey) {
        sUrl = url;
        // The app key's hash mod 1000 may be negative, hence abs: a time of 5000 with hash -1234
        // gives "5000" + "234" = "5000234"; a null key is hashed as "null".
        mTransid = System.currentTimeMillis() + "" + Math.abs(String.valueOf(appKey).hashCode() % 1000);
        mSEQ = 0;
        // Closed before the replay; if url is null, later events are dropped, since neither sUrl
        // nor the cache can take them.
        sCacheOpen = false;
        for (String event : sCache) {
            add(event);
        }
        sCache.clear();
        LogUtils.i(TAG, "init url=" + url + " appKey=" + appKey);
    }

    public static void recordEvent(String eventId) {
        recordEvent(eventId, "");
    }

    public static void recordEvent(String eventId, int data) {
        recordEvent(eventId, String.valueOf(data));
    }

    public static void recordEvent(String eventId, String data) {
        recordEvent(eventId, data, System.currentTimeMillis());
    }

    /**
     * Synchronized because add and both lists are shared by every caller thread.
     */
    public static synchronized void recordEvent(String eventId, String data, long time) {
        String event = eventId + ";" + time + ";" + (data == null ? "" : data);
        if (sUrl != null) {
            add(event);
        } else if (sCacheOpen) {
            sCache.add(event);
        }
    }

    public static void recordErrorEvent(String message) {
        recordEvent("error", message);
    }

    private static void add(String event) {
        mSEQ++;
        sEvents.add(mTransid + "." + mSEQ + ";" + event);
        if (sEvents.size() > MAX_EVENTS) {
            sEvents.remove(0);
        }
    }
}
