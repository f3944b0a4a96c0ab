// Stand-in for the sandbox engine's directory layout (the engine is not rebuilt): virtual apps'
// files under the host's data directory, the ext process's under "virtual_ext".
package com.taptap.sandbox.os;

import com.taptap.sandbox.client.core.VirtualCore;

import java.io.File;

public class VEnvironment {
    private static File root(String name) {
        return new File(VirtualCore.get().getContext().getDataDir(), name);
    }

    public static File getDataAppPackageDirectory(String packageName) {
        return new File(root("virtual"), "data/app/" + packageName);
    }

    public static File getDataAppPackageDirectoryExt(String packageName) {
        return new File(root("virtual_ext"), "data/app/" + packageName);
    }

    public static File getDataUserPackageDirectory(int userId, String packageName) {
        return new File(root("virtual"), "data/user/" + userId + "/" + packageName);
    }
}
