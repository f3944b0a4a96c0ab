// Stand-in for the sandbox engine's package manager (the engine is not rebuilt): answers from the
// packages installed in VirtualCore.
package com.taptap.sandbox.client.ipc;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.taptap.sandbox.client.core.VirtualCore;

import java.util.ArrayList;
import java.util.List;

public class VPackageManager {
    private static final VPackageManager instance = new VPackageManager();

    public static VPackageManager get() {
        return instance;
    }

    /**
     * This stub ignores flags and userId, so every user sees the same package, unlike the sandbox
     * engine, which keeps installs per user.
     */
    public PackageInfo getPackageInfo(String packageName, int flags, int userId) {
        return VirtualCore.get().getInstalledPackage(packageName);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        PackageInfo info = getPackageInfo(packageName, flags, userId);
        return info == null ? null : info.applicationInfo;
    }

    /**
     * This stub ignores flags and userId here too.
     */
    public List<PackageInfo> getInstalledPackages(int flags, int userId) {
        return VirtualCore.get().getInstalledPackages();
    }

    public List<ApplicationInfo> getInstalledApplications(int flags, int userId) {
        List<ApplicationInfo> list = new ArrayList<>();
        for (PackageInfo info : getInstalledPackages(flags, userId)) {
            list.add(info.applicationInfo);
        }
        return list;
    }
}
