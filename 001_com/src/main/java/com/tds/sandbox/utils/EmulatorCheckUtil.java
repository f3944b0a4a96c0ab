/*
 * Decides whether the app runs on an emulator by checking, in order, the qemu kernel property,
 * known emulator hardware names and a generic build fingerprint. The first match is described in a
 * short text that goes to an optional callback, and the result is whether anything matched.
 */
package com.tds.sandbox.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells an emulator from a device by its system properties.
 */
public class EmulatorCheckUtil {
    private static final EmulatorCheckUtil instance = new EmulatorCheckUtil();

    public interface EmulatorCheckCallback {
        void findEmulator(String emulatorInfo);
    }

    public static EmulatorCheckUtil getSingleInstance() {
        return instance;
    }

    /**
     * True when the properties name an emulator; the callback, if any, then gets what was found.
     */
    public boolean readSysProperty(Context context, EmulatorCheckCallback callback) {
        String hardware = Build.HARDWARE;
        // The checks stop at the first hit, so only one finding is reported even when several
        // would apply.
        String found = null;
        if ("1".equals(getProperty("ro.kernel.qemu"))) {
            found = "ro.kernel.qemu=1";
        } else if (hardware != null && (hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox86"))) {
            found = "hardware=" + hardware;
        } else if (Build.FINGERPRINT != null && Build.FINGERPRINT.startsWith("generic")) {
            found = "fingerprint=" + Build.FINGERPRINT;
        }
        if (found != null && callback != null) {
            callback.findEmulator(found);
        }
        return found != null;
    }

    /**
     * Reads SystemProperties through reflection. An empty value and any reflection failure both
     * give null, so in either case the qemu check does not match.
     */
    private static String getProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return TextUtils.isEmpty(value) ? null : value;
        } catch (Exception e) {
            return null;
        }
    }
}
