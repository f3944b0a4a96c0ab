// Stand-in for the sandbox engine's native translator hooks (a JNI library, not rebuilt): it keeps
// the hooks and pending texts that the native side would install.
package com.taptap.sandbox.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeEngine {
    public static final List<String> unityTextFieldHooks = new CopyOnWriteArrayList<>();
    public static final Map<String, String> pendingTexts = new ConcurrentHashMap<>();

    public static boolean nativeInitForTranslator() {
        return true;
    }

    public static void nativeAddUnityTextFieldHook(String module, String namespace, String clazz, String field) {
        unityTextFieldHooks.add(module + ":" + namespace + "." + clazz + "." + field);
    }

    public static void nativeSetPendingText(long fieldHandle, long objectHandle, String text) {
        pendingTexts.put(fieldHandle + "/" + objectHandle, text);
    }
}
