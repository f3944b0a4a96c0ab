/*
 * Checks how Starter sets up the sandbox in each process kind. Robolectric creates the manifest's
 * application before each test, so ExtApplication has already run Starter.startUp and Starter.init
 * in a process named after the package, which VirtualCore treats as the main process. The second
 * test renames the process and reruns both steps by hand to reach the virtual-app and server
 * paths.
 */
package com.taptap.tds.tapcanary.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.taptap.sandbox.client.core.VirtualCore;
import com.tds.sandbox.TapSandbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The ext app as its manifest starts it; the first test prints what started (the start command). */
@RunWith(RobolectricTestRunner.class)
public class ExtAppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void extAppStartsTheSandboxInTheMainProcess() {
        VirtualCore core = VirtualCore.get();
        System.out.println("Started " + app.getClass().getName() + " (" + app.getPackageName() + "): main process "
                + core.isMainProcess() + ", engine launched " + TapSandbox.get().isLaunched()
                + ", main package " + VirtualCore.getConfig().getMainPackageName()
                + ", ext package " + VirtualCore.getConfig().getExtPackageName());
        // Holds only if the manifest names ExtApplication, and the rest of this test depends on
        // the start-up it runs.
        assertTrue(app instanceof ExtApplication);
        assertTrue(core.isMainProcess());
        assertTrue(TapSandbox.get().isLaunched());
        assertEquals("com.taptap.tds.tapcanary.ext", VirtualCore.getConfig().getExtPackageName());
        assertEquals("com.taptap.tds.tapcanary", TapSandbox.TAP_TAP_PKG);
        assertTrue(TapSandbox.get().isTapTap());
        assertTrue(VirtualCore.getConfig().dynamicCore());
        assertTrue(VirtualCore.getConfig().compatTapLogin());
        assertTrue(AppCompatDelegate.isCompatVectorFromResourcesEnabled());
        assertFalse(TapSandbox.get().isSandboxProcess());
    }

    @Test
    public void virtualAndServerProcessesStartTheirOwnWay() {
        // The package name plus ":p0" matches VirtualCore's ":p" prefix rule; startUp must run
        // again because the process kind is fixed when VirtualCore.startup runs, and startup also
        // clears the app callback, so init has to follow it.
        ShadowApplication.setProcessName(app.getPackageName() + ":p0");
        Starter.startUp(app);
        Starter.init(app);
        assertTrue(VirtualCore.get().isVAppProcess());
        assertTrue(VirtualCore.get().getAppCallback() instanceof ExtAppCallback);
        assertEquals("Canary 100300700", System.getProperty("flag_tap_canary"));
        assertTrue(TapSandbox.get().isSandboxProcess());

        // ":x" is the server name; startup resets the launched flag and the callback, and the
        // asserts show the server path sets neither.
        ShadowApplication.setProcessName(app.getPackageName() + ":x");
        Starter.startUp(app);
        Starter.init(app);
        assertTrue(VirtualCore.get().isServerProcess());
        assertFalse(TapSandbox.get().isLaunched());
        assertNull(VirtualCore.get().getAppCallback());
        assertTrue(TapSandbox.get().isSandboxProcess());
    }
}
