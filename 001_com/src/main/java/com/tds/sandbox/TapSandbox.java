/*
 * Singleton facade over the VirtualCore sandbox engine. The host calls init from its Application,
 * then startup; startupEngineService can then be used to wait for the engine. Most query and
 * launch methods first check isLaunched and return false or null, or do nothing, while the engine
 * is not launched. Every user-scoped call except getAppDataSize uses user 0. In the main process,
 * init tracks activities so that each activity token is bound to, and later unbound from, the
 * sandbox caller binder carried by its launching intent. Engine callbacks reach app listeners
 * through ISandboxObserver.Stub instances.
 */
package com.tds.sandbox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.taptap.sandbox.client.core.SettingConfig;
import com.taptap.sandbox.client.core.VirtualCore;
import com.taptap.sandbox.client.ipc.ServiceManagerNative;
import com.taptap.sandbox.client.ipc.VActivityManager;
import com.taptap.sandbox.client.ipc.VPackageManager;
import com.taptap.sandbox.client.ipc.VirtualStorageManager;
import com.taptap.sandbox.helper.compat.BuildCompat;
import com.taptap.sandbox.os.VEnvironment;
import com.taptap.sandbox.remote.HostActivityStart;
import com.taptap.sandbox.remote.VAppInstallerParams;
import com.taptap.sandbox.remote.VAppInstallerResult;
import com.tds.sandbox.utils.EmulatorCheckUtil;

import java.io.File;
import java.util.List;

public class TapSandbox {
    /**
     * Fixed user passed to every engine call in this class except getAppDataSize, which takes its
     * userId as a parameter.
     */
    private static final int USER_ID = 0;

    private static final TapSandbox instance = new TapSandbox();
    /**
     * Volatile so that other threads see the value. It becomes true only after VirtualCore.startup
     * returns without throwing.
     */
    private volatile boolean isStartupCalled = false;

    public interface InstallListener {
        void onFailure(String apkPath, int status);

        void onSuccess(String apkPath, String packageName);
    }

    public interface OnExitClickListener {
        void onExitClick(String signatureKey);
    }

    public interface OnFeedbackClickListener {
        void onFeedbackClick(String signatureKey);
    }

    public static TapSandbox get() {
        return instance;
    }

    public void init(Application app, VirtualCore.VirtualInitializer virtualInitializer) {
        // Runs in every process; the lifecycle callbacks below are registered only in the main
        // process.
        VirtualCore.get().initialize(virtualInitializer);
        if (VirtualCore.get().isMainProcess()) {
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    // Only when the core server is requested: reads the activity's token through
                    // mirror reflection and pairs it with the caller binder from the launching
                    // intent, if the intent has one.
                    if (VirtualCore.get().isRequestedCoreServer()) {
                        IBinder token = mirror.android.app.Activity.mToken.get(activity);
                        IBinder sandboxCaller = HostActivityStart.getFromIntent(activity.getIntent());
                        if (sandboxCaller != null) {
                            VActivityManager.get().bindSandboxCaller(token, sandboxCaller);
                        }
                    }
                }

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivityDestroyed(Activity activity) {
                    if (VirtualCore.get().isRequestedCoreServer()) {
                        // Releases the pairing under the same token used in onActivityCreated.
                        VActivityManager.get().unBindSandboxCaller(mirror.android.app.Activity.mToken.get(activity));
                    }
                }

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivityStarted(Activity activity) {
                }

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivityResumed(Activity activity) {
                }

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivityPaused(Activity activity) {
                }

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivityStopped(Activity activity) {
                }

                @Override // android.app.Application.ActivityLifecycleCallbacks
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                }
            });
        }
    }

    public void startup(Context context, SettingConfig config) {
        try {
            // Any Throwable is printed and swallowed. isStartupCalled then stays false, so
            // isSandboxProcess returns false from then on.
            VirtualCore.get().startup(context, config);
            this.isStartupCalled = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void startupEngineService() {
        // Every process except the engine's server process calls waitForEngine.
        if (!VirtualCore.get().isServerProcess()) {
            VirtualCore.get().waitForEngine();
        }
    }

    public boolean isTapTap() {
        // TextUtils.equals is null-safe, so a null main package name gives false.
        return TextUtils.equals(TAP_TAP_PKG, VirtualCore.getConfig().getMainPackageName());
    }

    public boolean isTapAction(String action) {
        // True only for one of the two action strings; a null action gives false.
        return TextUtils.equals(TAP_SDK_ACTION, action) || TextUtils.equals(TAP_SDK_CHECK_LIC_ACTION, action);
    }

    boolean checkStartupCalled() {
        if (this.isStartupCalled) {
            return true;
        }
        return false;
    }

    public boolean isLaunched() {
        return VirtualCore.get().isEngineLaunched();
    }

    public boolean checkLaunched() {
        if (isLaunched()) {
            return true;
        }
        return false;
    }

    /**
     * Each call registers a new observer. Only feedback is forwarded; exit callbacks are ignored.
     * The listener runs on whatever thread delivers the Binder call.
     */
    public void addOnFeedbackClickListener(final OnFeedbackClickListener l) {
        VirtualCore.get().registerSandboxObserver(new ISandboxObserver.Stub() {

            @Override // com.tds.sandbox.ISandboxObserver
            public void onFeedback(String signatureKey) throws RemoteException {
                l.onFeedbackClick(signatureKey);
            }

            @Override // com.tds.sandbox.ISandboxObserver
            public void onExit(String signatureKey) throws RemoteException {
            }
        });
    }

    /**
     * If the engine is not launched, onFailure is called at once on the caller's thread with
     * status -1. Otherwise the install runs on a new thread, and both listener callbacks are made
     * from that background thread.
     */
    public void install(final String apkPath, final InstallListener installListener) {
        if (!isLaunched()) {
            installListener.onFailure(apkPath, -1);
            return;
        }
        final VAppInstallerParams params = new VAppInstallerParams(2);
        new Thread(new Runnable() {

            @Override // java.lang.Runnable
            public void run() {
                VAppInstallerResult res = VirtualCore.get().installPackage(Uri.fromFile(new File(apkPath)), params);
                if (res.status == VAppInstallerResult.STATUS_SUCCESS) {
                    installListener.onSuccess(apkPath, res.packageName);
                } else {
                    installListener.onFailure(apkPath, res.status);
                }
            }
        }).start();
    }

    public boolean uninstall(String packageName) {
        if (!checkLaunched()) {
            return false;
        }
        return VirtualCore.get().uninstallPackage(packageName);
    }

    public boolean startApp(String packageName) {
        if (!checkLaunched()) {
            return false;
        }
        return VActivityManager.get().launchApp(USER_ID, packageName);
    }

    public void startActivity(Intent intent) {
        if (checkLaunched()) {
            VActivityManager.get().startActivity(intent, USER_ID);
        }
    }

    public void startActivity(Uri uri) {
        if (checkLaunched()) {
            // Builds an implicit ACTION_VIEW intent with no component, so the engine resolves
            // which app handles the Uri.
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(uri);
            VActivityManager.get().startActivity(intent, USER_ID);
        }
    }

    /**
     * True only after a successful startup and only in the engine's server process or a virtual
     * app process; the host's own process returns false.
     */
    public boolean isSandboxProcess() {
        if (!checkStartupCalled()) {
            return false;
        }
        if (VirtualCore.get().isServerProcess() || VirtualCore.get().isVAppProcess()) {
            return true;
        }
        return false;
    }

    public boolean isAppInstalled(String packageName) {
        if (!checkLaunched()) {
            return false;
        }
        return VirtualCore.get().isAppInstalled(packageName);
    }

    public PackageInfo getPackageInfo(String packageName, int flags) {
        if (!checkLaunched()) {
            return null;
        }
        return VPackageManager.get().getPackageInfo(packageName, flags, USER_ID);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        if (!checkLaunched()) {
            return null;
        }
        return VPackageManager.get().getApplicationInfo(packageName, flags, USER_ID);
    }

    /**
     * Returns null rather than an empty list when the engine is not launched, so callers must
     * check for null.
     */
    public List<PackageInfo> getInstalledPackages(int flags) {
        if (!checkLaunched()) {
            return null;
        }
        return VPackageManager.get().getInstalledPackages(flags, USER_ID);
    }

    public List<ApplicationInfo> getInstalledApplications(int flags) {
        if (!checkLaunched()) {
            return null;
        }
        return VPackageManager.get().getInstalledApplications(flags, USER_ID);
    }

    /**
     * Makes no launched check and uses the caller's userId instead of user 0.
     */
    public long getAppDataSize(String packageName, int userId) {
        return VirtualStorageManager.get().getAppDataSize(packageName, userId);
    }

    public boolean checkCompat(Context context) {
        // False below API 23 or when BuildCompat.isS() holds; otherwise returns the negation of
        // EmulatorCheckUtil's readSysProperty result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || BuildCompat.isS()) {
            return false;
        }
        return !EmulatorCheckUtil.getSingleInstance().readSysProperty(context, null);
    }

    public void addVirtualService(String name, IBinder service) {
        // Registers the binder under the given name in the engine's service manager;
        // removeVirtualService drops it by the same name.
        ServiceManagerNative.addService(name, service);
    }

    public void removeVirtualService(String name) {
        ServiceManagerNative.removeService(name);
    }

    public boolean isRunInExtProcess(String packageName) {
        return VirtualCore.get().isRunInExtProcess(packageName);
    }

    public String getDataAppPackageDirectory(String packageName) {
        // Picks the ext-process data directory when the package runs in the ext process, and
        // returns its absolute path.
        if (isRunInExtProcess(packageName)) {
            return VEnvironment.getDataAppPackageDirectoryExt(packageName).getAbsolutePath();
        }
        return VEnvironment.getDataAppPackageDirectory(packageName).getAbsolutePath();
    }

    /**
     * Public mutable statics; isTapTap and isTapAction read them at call time, so reassigning them
     * changes those results.
     */
    public static boolean AUTO_COMPAT_LOGIN = true;
    public static String TAP_HOST_CALLER = "tap_sandbox_caller_package";
    public static String TAP_SDK_ACTION = "com.taptap.sdk.action";
    public static String TAP_SDK_CHECK_LIC_ACTION = "com.play.taptap.billing.CheckLicenseAct";
    public static String TAP_TAP_PKG = "com.taptap";
}
