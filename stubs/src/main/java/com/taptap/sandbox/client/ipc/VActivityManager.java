// Stand-in for the sandbox engine's activity manager (the engine is not rebuilt): launches go to
// the host's own activity start, and caller binders are kept per activity token.
package com.taptap.sandbox.client.ipc;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.taptap.sandbox.client.core.VirtualCore;

import java.util.HashMap;
import java.util.Map;

public class VActivityManager {
    private static final VActivityManager instance = new VActivityManager();
    private final Map<IBinder, IBinder> callers = new HashMap<>();

    public static VActivityManager get() {
        return instance;
    }

    public synchronized void bindSandboxCaller(IBinder token, IBinder caller) {
        callers.put(token, caller);
    }

    public synchronized void unBindSandboxCaller(IBinder token) {
        callers.remove(token);
    }

    public synchronized IBinder getSandboxCaller(IBinder token) {
        return callers.get(token);
    }

    /** Starts the launcher activity of an installed package; false when it is not installed. */
    public boolean launchApp(int userId, String packageName) {
        if (!VirtualCore.get().isAppInstalled(packageName)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        VirtualCore.get().setCurrentPackage(packageName);
        return startActivity(intent, userId) == 0;
    }

    public int startActivity(Intent intent, int userId) {
        Context context = VirtualCore.get().getContext();
        context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return 0;
    }
}
