/*
 * Configures and starts the sandbox for the canary host app. startUp builds a TapSettingConfig
 * that treats a cached list of packages as outside, logs permission requests from sandboxed apps,
 * and rewrites certain intent actions to canary ones. It then starts the sandbox and its engine
 * service. init copies the main package name from VirtualCore's current config into TapSandbox,
 * then registers callbacks for each kind of process.
 */
package com.taptap.tds.tapcanary.ext;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatDelegate;

import com.taptap.sandbox.client.core.VirtualCore;
import com.tds.sandbox.TapSandbox;
import com.tds.sandbox.TapSettingConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class Starter {

    static public void startUp(final Context context) {
        TapSettingConfig settingConfig = new TapSettingConfig() {
            @Override
            public boolean dynamicCore() {
                return true;
            }

            @Override
            public boolean compatTapLogin() {
                return true;
            }

            @Override
            public String getMainPackageName() {
                return "com.taptap.tds.tapcanary";
            }

            @Override
            public Class<? extends Activity> homeActivity() {
                return null;
            }

            @Override
            public String getExtPackageName() {
                // The host app's own package serves as the extension package.
                return context.getPackageName();
            }

            @Override
            public boolean isOutsidePackage(String pkg) {
                // Packages in the default list, meaning the default browser plus several fixed
                // apps, count as outside; any other package falls back to the base rule.
                if (getDefaultOutsidePackages(context).contains(pkg)) {
                    return true;
                }
                return super.isOutsidePackage(pkg);
            }


            @Override
            public Intent requestPermission(Intent intent, String[] permissions) {
                // Logging happens only in a sandboxed app's process, and only when the permissions
                // array is not null. The request always goes to the base implementation unchanged.
                if (VirtualCore.get().isVAppProcess()) {
                    String pkg = VirtualCore.get().getCurrentPackage();
                    if (permissions != null) {
                        Log.e("Permission", "Ext App <" + pkg + "> requesting permissions: " + Arrays.toString(permissions));
                    }

                }
                return super.requestPermission(intent, permissions);
            }

            @Override
            public Intent filterIntent(Intent intent, String pkg) {
                // Recognised Tap actions become the canary action, and the global SDK action
                // becomes its canary counterpart. The intent is changed in place and then handed
                // to the base filter.
                if (TapSandbox.get().isTapAction(intent.getAction())) {
                    intent.setAction("com.taptap.sdk.canary.action");
                } else if (TextUtils.equals(intent.getAction(), "com.taptap.global.sdk.action")) {
                    intent.setAction("com.taptap.global.sdk.canary.action");
                }
                return super.filterIntent(intent, pkg);
            }
        };
        // A startup failure is only printed, and startupEngineService still runs afterwards.
        try {
            TapSandbox.get().startup(context, settingConfig);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        TapSandbox.get().startupEngineService();

    }

    /**
     * Built on the first call and then cached. Later calls return the same list, so the default
     * browser is resolved only once, whatever Context they pass.
     */
    static private ArrayList<String> outsidePackages;

    public static ArrayList<String> getDefaultOutsidePackages(Context context) {
        if (outsidePackages == null) {
            outsidePackages = new ArrayList<String>();
            // The browser is added first, and only when it resolves to a non-empty package name.
            String defaultBrowser = getDefaultBrowser(context);
            if (defaultBrowser != null && defaultBrowser.length() > 0) {
                outsidePackages.add(defaultBrowser);
            }
            outsidePackages.add("com.tencent.mm");
            outsidePackages.add("com.tencent.mobileqq");
            outsidePackages.add("com.eg.android.AlipayGphone");
            outsidePackages.add("com.sina.weibo");
            outsidePackages.add("com.instagram.android");
        }
        return outsidePackages;
    }

    private static String getDefaultBrowser(Context context) {
        if (context == null) {
            return null;
        }
        // An http VIEW intent resolves to the activity handling web links; the result is null when
        // none matches, or when no default is set and the system chooser ("android") would ask.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-site.example"));
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null && !"android".equals(componentName.getPackageName()) ? componentName.getPackageName() : null;
    }

    public static void init(Application app) {
        // This must run before TapSandbox.init so the main package name is already set when
        // initialization starts.
        TapSandbox.TAP_TAP_PKG = VirtualCore.getConfig().getMainPackageName();
        TapSandbox.get().init(app, new VirtualCore.VirtualInitializer() {
            @Override
            public void onMainProcess() {
                AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onVirtualProcess() {
                // Each sandboxed app process gets a system property that marks the canary build,
                // plus the app callback.
                System.getProperties().put("flag_tap_canary", "Canary 100300700");
                VirtualCore.get().setAppCallback(new ExtAppCallback());
            }

            @Override
            public void onServerProcess() {

            }
        });
    }
}
