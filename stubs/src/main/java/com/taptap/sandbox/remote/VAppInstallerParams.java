// Stand-in for the sandbox engine's install parameters (the engine is not rebuilt).
package com.taptap.sandbox.remote;

public class VAppInstallerParams {
    public VAppInstallerParams(int installFlags) {
    }
}
