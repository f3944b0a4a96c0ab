// Stand-in for the sandbox engine's storage manager (the engine is not rebuilt): the size of a
// virtual app's data directory for one user.
package com.taptap.sandbox.client.ipc;

import com.taptap.sandbox.os.VEnvironment;

import java.io.File;

public class VirtualStorageManager {
    private static final VirtualStorageManager instance = new VirtualStorageManager();

    public static VirtualStorageManager get() {
        return instance;
    }

    public long getAppDataSize(String packageName, int userId) {
        return sizeOf(VEnvironment.getDataUserPackageDirectory(userId, packageName));
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
