// Stand-in for the common library's device id (com.tds.common.utils): one random id per install, kept in preferences.
package com.tds.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public enum GUIDHelper {
    INSTANCE;

    private volatile String uid;

    public synchronized void init(Context context) {
        if (uid != null) {
            return;
        }
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("tds_guid", Context.MODE_PRIVATE);
        uid = sp.getString("guid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            sp.edit().putString("guid", uid).apply();
        }
    }

    public String getUID() {
        return uid;
    }
}
