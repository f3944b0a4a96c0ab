package com.privilin.hmcp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences. The cid cache is two entries: "HMCP_CID" holds the key of the user, game,
 * access key and channel that the cid in "HMCP_CID_VALUE" was allotted for.
 */
public class DataUtils {

    private static final String PREFERENCES_NAME = "privilin_hmcp";
    private static final String CID_KEY = "HMCP_CID";
    private static final String CID_VALUE = "HMCP_CID_VALUE";
    private final SharedPreferences mPreferences;

    private DataUtils(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Over the application's shared preferences file, which Android keeps one of. */
    public static DataUtils getSharedInstance(Context context) {
        return new DataUtils(context);
    }

    public String getPreferences(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public long getPreferences(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public void putPreferences(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void putPreferences(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    /** The cached cid when it was stored under this key, else defValue. */
    public String getCidPreferences(String key, String defValue) {
        if (key != null && key.equals(mPreferences.getString(CID_KEY, null))) {
            return mPreferences.getString(CID_VALUE, defValue);
        }
        return defValue;
    }
}
