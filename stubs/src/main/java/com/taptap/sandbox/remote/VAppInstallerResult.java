// Stand-in for the sandbox engine's install result (the engine is not rebuilt).
package com.taptap.sandbox.remote;

public class VAppInstallerResult {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_INVALID_APK = 1;

    public int status;
    public String packageName;
}
