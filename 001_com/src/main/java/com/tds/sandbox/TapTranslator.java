/*
 * Connects native Unity text-field hooks to a Java callback. init stores the callback and
 * initializes the native translator, addUnityTextFieldHook registers fields, onStringCallback
 * passes the field handle, object handle and text to the stored callback, and setPendingText sends
 * the new text back to native code.
 */
package com.tds.sandbox;

import com.taptap.sandbox.client.NativeEngine;

public class TapTranslator {
    /**
     * Static and shared; onStringCallback copies it to a local before the null check.
     */
    private static StringCallback callback;

    @FunctionalInterface
    public interface StringCallback {
        String call(long fieldHandle, long objectHandle, String input);
    }

    public static boolean init(StringCallback cb) {
        // The callback is stored before native initialization, so it stays set even if
        // nativeInitForTranslator returns false.
        callback = cb;
        return NativeEngine.nativeInitForTranslator();
    }

    public static void addUnityTextFieldHook(String module, String namespace, String clazz, String field) {
        NativeEngine.nativeAddUnityTextFieldHook(module, namespace, clazz, field);
    }

    public static String onStringCallback(long fieldHandle, long objectHandle, String input) {
        StringCallback cb = callback;
        if (cb != null) {
            return cb.call(fieldHandle, objectHandle, input);
        }
        // Returns null when no callback has been set.
        return null;
    }

    public static void setPendingText(long fieldHandle, long objectHandle, String newString) {
        NativeEngine.nativeSetPendingText(fieldHandle, objectHandle, newString);
    }
}
