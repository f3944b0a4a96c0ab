// Stand-in for the sandbox engine's service registry (the engine is not rebuilt): named binders
// that virtual apps look up.
package com.taptap.sandbox.client.ipc;

import android.os.IBinder;

import java.util.concurrent.ConcurrentHashMap;

public class ServiceManagerNative {
    private static final ConcurrentHashMap<String, IBinder> services = new ConcurrentHashMap<>();

    public static void addService(String name, IBinder service) {
        services.put(name, service);
    }

    public static void removeService(String name) {
        services.remove(name);
    }

    public static IBinder getService(String name) {
        return services.get(name);
    }
}
