// Stand-in for the sandbox engine's SettingConfig (the engine is not rebuilt): the settings a host
// app hands to VirtualCore.startup, with the engine's base answers that subclasses call through super.
package com.taptap.sandbox.client.core;

import android.content.Intent;

public abstract class SettingConfig {
    public abstract String getMainPackageName();

    public abstract String getExtPackageName();

    public boolean dynamicCore() {
        return false;
    }

    public boolean compatTapLogin() {
        return false;
    }

    public boolean isOutsidePackage(String packageName) {
        return false;
    }

    public Intent requestPermission(Intent intent, String[] permissions) {
        return intent;
    }

    public Intent onHandleLauncherIntent(Intent proxy) {
        return proxy;
    }

    public boolean isHostIntent(Intent intent) {
        return false;
    }

    public boolean isEnableIORedirect() {
        return false;
    }

    public boolean isAllowCreateShortcut() {
        return true;
    }

    public boolean isUseRealApkPath(String packageName) {
        return false;
    }

    public boolean isUseRealDataDir(String packageName) {
        return false;
    }

    public boolean isEnableVirtualSdcardAndroidData() {
        return false;
    }

    public Intent filterIntent(Intent intent, String from) {
        return intent;
    }
}
