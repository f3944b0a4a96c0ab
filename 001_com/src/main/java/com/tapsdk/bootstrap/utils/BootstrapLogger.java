/*
 * Writes info and error lines to the Android log under one fixed tag.
 */
package com.tapsdk.bootstrap.utils;

import android.util.Log;

public class BootstrapLogger {

    private static final String TAG = "TapBootstrap";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
