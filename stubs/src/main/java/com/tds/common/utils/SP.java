// Stand-in for the common library's shared preferences holder (com.tds.common.utils).
package com.tds.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SP {

    private static volatile SharedPreferences preferences;

    public static boolean inited() {
        return preferences != null;
    }

    public static void initialize(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("tds_common", Context.MODE_PRIVATE);
    }
}
