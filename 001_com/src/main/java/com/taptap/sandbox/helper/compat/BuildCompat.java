package com.taptap.sandbox.helper.compat;

import android.os.Build;

public class BuildCompat {
    /** Android 11 (API 30) or later. */
    public static boolean isR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** Android 12 (API 31) or later. */
    public static boolean isS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
