package com.privilin.hmcp.utils;

import com.privilin.hmcp.beans.DevDebugConfig;

/**
 * Holds the developer switches; the config is never null.
 */
public class DevDebugManager {

    private static final DevDebugManager INSTANCE = new DevDebugManager();
    private final DevDebugConfig mDevDebugConfig = new DevDebugConfig();

    public static DevDebugManager getInstance() {
        return INSTANCE;
    }

    public DevDebugConfig getDevDebugConfig() {
        return mDevDebugConfig;
    }
}
