/*
 * Engine settings base class for the host app. Subclasses provide the home activity and the main
 * package name, and the other methods are defaults the engine can query. Launcher intents are
 * redirected to the host's home activity. Intents aimed at the host package, or carrying a market
 * Uri, count as host intents. filterIntent drops intents for two specific login entry activities
 * when their package is not installed in the sandbox, unless the matching onWxLogin or onQQLogin
 * hook returns true.
 */
package com.tds.sandbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.taptap.sandbox.client.core.SettingConfig;
import com.taptap.sandbox.client.core.VirtualCore;
import com.taptap.sandbox.helper.compat.BuildCompat;

public abstract class TapSettingConfig extends SettingConfig {
    public abstract Class<? extends Activity> homeActivity();

    public Intent onHandleLauncherIntent(Intent proxy) {
        // Ignores the proxy intent and always builds a new one; NEW_TASK lets it start from a
        // non-activity context.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getMainPackageName(), homeActivity().getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public boolean isHostIntent(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null && TextUtils.equals(component.getPackageName(), getMainPackageName())) {
            return true;
        }
        if (intent.getData() == null || !"market".equals(intent.getData().getScheme())) {
            return false;
        }
        return true;
    }

    public boolean isEnableIORedirect() {
        return true;
    }

    public boolean isAllowCreateShortcut() {
        return false;
    }

    public boolean isUseRealApkPath(String packageName) {
        // packageName must not be null, because equals is called on it; only this one exact name
        // gives true.
        if (packageName.equals("com.seeyon.cmp")) {
            return true;
        }
        return false;
    }

    public boolean isUseRealDataDir(String packageName) {
        return false;
    }

    public boolean isEnableVirtualSdcardAndroidData() {
        // True below API 26 or when BuildCompat.isR() holds, and false otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || BuildCompat.isR()) {
            return true;
        }
        return false;
    }

    public Intent filterIntent(Intent proxy, String from) {
        if (proxy == null) {
            return proxy;
        }
        ComponentName componentName = proxy.getComponent();
        if (componentName == null) {
            return proxy;
        }
        // Returns null, which drops the intent, only when the package matches, the class name ends
        // with the entry suffix, the package is not installed in the sandbox and the hook returns
        // false. Because the hook is checked last, its toast shows only when all the other checks
        // match.
        if (TextUtils.equals(componentName.getPackageName(), "com.tencent.mm") && componentName.getClassName() != null && componentName.getClassName().endsWith("plugin.base.stub.WXEntryActivity") && !VirtualCore.get().isAppInstalled("com.tencent.mm") && !onWxLogin(from)) {
            return null;
        }
        if (TextUtils.equals(componentName.getPackageName(), "com.tencent.mobileqq") && componentName.getClassName() != null && componentName.getClassName().endsWith("com.tencent.open.agent.AgentActivity") && !VirtualCore.get().isAppInstalled("com.tencent.mobileqq") && !onQQLogin(from)) {
            return null;
        }
        return proxy;
    }

    public boolean onWxLogin(String from) {
        // Shows a long toast using the engine's context and returns false; a subclass that
        // overrides this to return true lets the intent through.
        Toast.makeText(VirtualCore.get().getContext(), "不支持微信登陆!", Toast.LENGTH_LONG).show();
        return false;
    }

    public boolean onQQLogin(String from) {
        Toast.makeText(VirtualCore.get().getContext(), "不支持QQ登陆!", Toast.LENGTH_LONG).show();
        return false;
    }
}
