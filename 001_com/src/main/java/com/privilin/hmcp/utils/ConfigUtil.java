/*
 * Reports the device's brand, model, Android release and API level from Build, plus a fixed SDK
 * version string; the context argument is not read.
 */
package com.privilin.hmcp.utils;

import android.content.Context;
import android.os.Build;

import com.privilin.hmcp.beans.DeviceInfo;

public class ConfigUtil {

    private static final String SDK_VERSION = "3.0.10";

    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.brand = Build.BRAND;
        deviceInfo.model = Build.MODEL;
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.sdkInt = Build.VERSION.SDK_INT;
        return deviceInfo;
    }

    public static String getVersion() {
        return SDK_VERSION;
    }
}
