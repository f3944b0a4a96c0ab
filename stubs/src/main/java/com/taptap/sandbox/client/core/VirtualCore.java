// Stand-in for the sandbox engine's VirtualCore (the app-virtualisation engine is not rebuilt).
// It keeps the state a real engine keeps for this process: the process kind (from the process
// name: "<host>:x" is the engine server, "<host>:p<n>" a virtual app, the host name the main
// process, any other name a child process), the launched flag, the installed packages and the registered observers.
package com.taptap.sandbox.client.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.taptap.sandbox.remote.VAppInstallerParams;
import com.taptap.sandbox.remote.VAppInstallerResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class VirtualCore {
    /** What the engine calls back in each process kind. */
    public abstract static class VirtualInitializer {
        public void onMainProcess() {
        }

        public void onVirtualProcess() {
        }

        public void onServerProcess() {
        }
    }

    /** Hooks of a virtual app's life; the engine holds the one set in a virtual process. */
    public interface AppCallback {
    }

    private enum ProcessKind {MAIN, SERVER, VAPP, CHILD}

    private static final VirtualCore instance = new VirtualCore();
    private static SettingConfig config;

    private Context context;
    private ProcessKind kind = ProcessKind.MAIN;
    private volatile boolean launched;
    private String currentPackage;
    private AppCallback appCallback;
    private final Map<String, PackageInfo> installed = new LinkedHashMap<>();
    private final Set<String> extPackages = new HashSet<>();
    private final List<IBinder> observers = new ArrayList<>();

    public static VirtualCore get() {
        return instance;
    }

    public static SettingConfig getConfig() {
        return config;
    }

    /** A process starts: its kind comes from its name, and the engine is not launched yet. */
    public synchronized void startup(Context context, SettingConfig settingConfig) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        config = settingConfig;
        String host = context.getPackageName();
        String name = Application.getProcessName();
        if (name == null || name.equals(host)) {
            kind = ProcessKind.MAIN;
        } else if (name.equals(host + ":x")) {
            kind = ProcessKind.SERVER;
        } else if (name.startsWith(host + ":p")) {
            kind = ProcessKind.VAPP;
        } else {
            kind = ProcessKind.CHILD;
        }
        launched = false;
        currentPackage = null;
        appCallback = null;
        installed.clear();
        extPackages.clear();
        observers.clear();
    }

    public void initialize(VirtualInitializer initializer) {
        if (kind == ProcessKind.MAIN) {
            initializer.onMainProcess();
        } else if (kind == ProcessKind.VAPP) {
            initializer.onVirtualProcess();
        } else if (kind == ProcessKind.SERVER) {
            initializer.onServerProcess();
        }
    }

    /** Requests the engine server and returns once it runs (here it runs in this process). */
    public void waitForEngine() {
        if (context == null) {
            throw new IllegalStateException("VirtualCore.startup was not called");
        }
        launched = true;
    }

    public boolean isEngineLaunched() {
        return launched;
    }

    public boolean isRequestedCoreServer() {
        return launched;
    }

    public boolean isMainProcess() {
        return kind == ProcessKind.MAIN;
    }

    public boolean isServerProcess() {
        return kind == ProcessKind.SERVER;
    }

    public boolean isVAppProcess() {
        return kind == ProcessKind.VAPP;
    }

    public Context getContext() {
        return context;
    }

    public String getCurrentPackage() {
        return currentPackage;
    }

    public void setCurrentPackage(String packageName) {
        currentPackage = packageName;
    }

    public void setAppCallback(AppCallback callback) {
        appCallback = callback;
    }

    public AppCallback getAppCallback() {
        return appCallback;
    }

    /** Parses the APK; one holding native code for 32-bit ABIs only runs in the ext process. */
    public synchronized VAppInstallerResult installPackage(Uri uri, VAppInstallerParams params) {
        VAppInstallerResult res = new VAppInstallerResult();
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(uri.getPath(), 0);
        if (info == null) {
            res.status = VAppInstallerResult.STATUS_INVALID_APK;
            return res;
        }
        boolean has32 = false;
        boolean has64 = false;
        try (ZipFile zip = new ZipFile(uri.getPath())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String n = e.nextElement().getName();
                has64 |= n.startsWith("lib/arm64-v8a/") || n.startsWith("lib/x86_64/");
                has32 |= n.startsWith("lib/armeabi") || n.startsWith("lib/x86/");
            }
        } catch (IOException e) {
            res.status = VAppInstallerResult.STATUS_INVALID_APK;
            return res;
        }
        if (has32 && !has64) {
            extPackages.add(info.packageName);
        }
        installed.put(info.packageName, info);
        res.status = VAppInstallerResult.STATUS_SUCCESS;
        res.packageName = info.packageName;
        return res;
    }

    public synchronized boolean uninstallPackage(String packageName) {
        extPackages.remove(packageName);
        return installed.remove(packageName) != null;
    }

    public synchronized boolean isAppInstalled(String packageName) {
        return installed.containsKey(packageName);
    }

    public synchronized PackageInfo getInstalledPackage(String packageName) {
        return installed.get(packageName);
    }

    public synchronized List<PackageInfo> getInstalledPackages() {
        return new ArrayList<>(installed.values());
    }

    public synchronized boolean isRunInExtProcess(String packageName) {
        return extPackages.contains(packageName);
    }

    public synchronized void registerSandboxObserver(IInterface observer) {
        observers.add(observer.asBinder());
    }

    /** What the engine sends each observer when the user asks for feedback (1) or exits (2). */
    public void notifyFeedback(String key) throws RemoteException {
        notifyObservers(1, key);
    }

    public void notifyExit(String key) throws RemoteException {
        notifyObservers(2, key);
    }

    private void notifyObservers(int code, String key) throws RemoteException {
        List<IBinder> targets;
        synchronized (this) {
            targets = new ArrayList<>(observers);
        }
        for (IBinder binder : targets) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.tds.sandbox.ISandboxObserver");
                data.writeString(key);
                binder.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
