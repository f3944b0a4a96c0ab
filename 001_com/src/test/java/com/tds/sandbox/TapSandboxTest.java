/*
 * Drives the TapSandbox singleton, which is started before each test with a config naming
 * com.taptap as the main package. The tests cover installing archives, querying, launching and
 * uninstalling apps, process and package checks, compatibility checks, feedback notifications and
 * caller binding. apk writes a one-entry zip and registers a PackageInfo for it with the shadow
 * package manager. install turns the asynchronous InstallListener answer into a list of the
 * archive path plus a status or package name. Started activities are read back from the shadow
 * application.
 */
package com.tds.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;

import com.taptap.sandbox.client.core.VirtualCore;
import com.taptap.sandbox.client.ipc.ServiceManagerNative;
import com.taptap.sandbox.client.ipc.VActivityManager;
import com.taptap.sandbox.os.VEnvironment;
import com.taptap.sandbox.remote.HostActivityStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TapSandboxTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singleton, started again in startEngine before each test.
     */
    private final TapSandbox sandbox = TapSandbox.get();

    static TapSettingConfig config(String mainPackage) {
        return new TapSettingConfig() {
            public Class<? extends Activity> homeActivity() {
                return Activity.class;
            }

            public String getMainPackageName() {
                return mainPackage;
            }

            public String getExtPackageName() {
                return null;
            }
        };
    }

    @Before
    public void startEngine() {
        sandbox.startup(app, config("com.taptap"));
    }

    /** Registers an archive for the host's package parser; lib is a native library entry or null. */
    private String apk(String packageName, String lib) throws IOException {
        File file = new File(app.getCacheDir(), packageName + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // classes.dex is used when no native library is given; otherwise the entry sits under
            // the library path, whose ABI folder decides later whether the app runs in the
            // extension process.
            zip.putNextEntry(new ZipEntry(lib == null ? "classes.dex" : lib));
            zip.closeEntry();
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Makes the shadow package manager return this PackageInfo when the archive at this path
        // is parsed.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
        return file.getPath();
    }

    private List<Object> install(String path) throws InterruptedException {
        // Holds one answer; poll gives up after 5 s and returns null if no listener method was
        // called.
        BlockingQueue<List<Object>> results = new ArrayBlockingQueue<>(1);
        sandbox.install(path, new TapSandbox.InstallListener() {
            public void onFailure(String apk, int status) {
                results.add(List.of(apk, status));
            }

            public void onSuccess(String apk, String packageName) {
                results.add(List.of(apk, packageName));
            }
        });
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void installsQueriesStartsAndUninstallsApps() throws Exception {
        String game = apk("com.example.game", "lib/arm64-v8a/libgame.so");
        // Before startupEngineService, install fails with status -1, queries return false or null,
        // and startActivity starts nothing.
        assertEquals(List.of(game, -1), install(game));
        assertFalse(sandbox.isAppInstalled("com.example.game"));
        assertNull(sandbox.getInstalledPackages(0));
        sandbox.startActivity(Uri.parse("https://example.test/"));
        assertNull(shadowOf(app).getNextStartedActivity());

        sandbox.startupEngineService();
        assertTrue(sandbox.isLaunched());
        assertEquals(List.of(game, "com.example.game"), install(game));
        String old = apk("com.example.old", "lib/armeabi-v7a/libold.so");
        // An armeabi-v7a archive also installs; later assertions show it runs in the extension
        // process.
        assertEquals(List.of(old, "com.example.old"), install(old));
        File bad = new File(app.getCacheDir(), "bad.apk");
        // bad.apk was never written or registered, so install fails with status 1.
        assertEquals(List.of(bad.getPath(), 1), install(bad.getPath()));

        assertTrue(sandbox.isAppInstalled("com.example.game"));
        assertEquals("com.example.game", sandbox.getPackageInfo("com.example.game", 0).packageName);
        assertEquals("com.example.old", sandbox.getApplicationInfo("com.example.old", 0).packageName);
        assertEquals(2, sandbox.getInstalledPackages(0).size());
        // The second installed application is com.example.old.
        assertEquals("com.example.old", sandbox.getInstalledApplications(0).get(1).packageName);

        // Only the armeabi-v7a app runs in the extension process, and its data directory comes
        // from the Ext variant of VEnvironment.
        assertFalse(sandbox.isRunInExtProcess("com.example.game"));
        assertTrue(sandbox.isRunInExtProcess("com.example.old"));
        assertEquals(VEnvironment.getDataAppPackageDirectory("com.example.game").getAbsolutePath(),
                sandbox.getDataAppPackageDirectory("com.example.game"));
        assertEquals(VEnvironment.getDataAppPackageDirectoryExt("com.example.old").getAbsolutePath(),
                sandbox.getDataAppPackageDirectory("com.example.old"));

        File data = VEnvironment.getDataUserPackageDirectory(0, "com.example.game");
        assertTrue(new File(data, "files").mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(data, "files/save.dat"))) {
            out.write(new byte[1234]);
        }
        // Counts the 1234 bytes saved under user 0; user 1 has no data for the package.
        assertEquals(1234, sandbox.getAppDataSize("com.example.game", 0));
        assertEquals(0, sandbox.getAppDataSize("com.example.game", 1));

        assertTrue(sandbox.startApp("com.example.game"));
        // startApp launches an intent for the package with the launcher category; an uninstalled
        // package returns false.
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.game", launched.getPackage());
        assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertFalse(sandbox.startApp("com.example.absent"));
        sandbox.startActivity(new Intent("com.example.OPEN"));
        assertEquals("com.example.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        sandbox.startActivity(Uri.parse("https://example.test/"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.test/", view.getDataString());

        assertTrue(sandbox.uninstall("com.example.game"));
        // The second uninstall returns false because the package is already gone.
        assertFalse(sandbox.uninstall("com.example.game"));
        assertFalse(sandbox.isAppInstalled("com.example.game"));
        assertNull(sandbox.getPackageInfo("com.example.game", 0));
    }

    @Test
    public void processAndPackageChecks() {
        assertFalse(sandbox.isSandboxProcess());
        // isTapTap compares against the mutable static TAP_TAP_PKG, so the test saves it and
        // restores it afterwards.
        String saved = TapSandbox.TAP_TAP_PKG;
        assertTrue(sandbox.isTapTap());
        TapSandbox.TAP_TAP_PKG = "com.other";
        assertFalse(sandbox.isTapTap());
        TapSandbox.TAP_TAP_PKG = saved;
        // Both action strings are accepted, a generic VIEW action is not, and null is refused.
        assertTrue(sandbox.isTapAction("com.taptap.sdk.action"));
        assertTrue(sandbox.isTapAction("com.play.taptap.billing.CheckLicenseAct"));
        assertFalse(sandbox.isTapAction("android.intent.action.VIEW"));
        assertFalse(sandbox.isTapAction(null));

        Binder service = new Binder();
        // A service added here is returned by ServiceManagerNative until it is removed.
        sandbox.addVirtualService("canary", service);
        assertSame(service, ServiceManagerNative.getService("canary"));
        sandbox.removeVirtualService("canary");
        assertNull(ServiceManagerNative.getService("canary"));
    }

    @Test
    public void checkCompatOnlyBelowAndroid12AndOffEmulators() {
        // The runner's default environment fails the check.
        assertFalse(sandbox.checkCompat(app));
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT set to 30, qcom hardware and a user release-keys fingerprint pass. Ranchu
        // hardware, an sdk_gphone fingerprint, or SDK_INT 22 each fail. The finally block restores
        // the real SDK_INT.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            ShadowBuild.setHardware("qcom");
            ShadowBuild.setFingerprint("vendor/device/device:11/RQ3A/1:user/release-keys");
            assertTrue(sandbox.checkCompat(app));
            ShadowBuild.setHardware("ranchu");
            assertFalse(sandbox.checkCompat(app));
            ShadowBuild.setHardware("qcom");
            ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic:11/RSR1/1:userdebug/dev-keys");
            assertFalse(sandbox.checkCompat(app));
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
            assertFalse(sandbox.checkCompat(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void feedbackReachesTheListener() throws Exception {
        List<String> feedback = new ArrayList<>();
        sandbox.addOnFeedbackClickListener(feedback::add);
        VirtualCore.get().notifyFeedback("sig-1");
        VirtualCore.get().notifyExit("sig-2");
        // Only notifyFeedback reaches the feedback listener; notifyExit does not.
        assertEquals(List.of("sig-1"), feedback);
    }

    @Test
    public void initBindsTheSandboxCallerToTheActivityToken() {
        List<String> called = new ArrayList<>();
        sandbox.init(app, new VirtualCore.VirtualInitializer() {
            public void onMainProcess() {
                called.add("main");
            }
        });
        // init called onMainProcess exactly once.
        assertEquals(List.of("main"), called);
        sandbox.startupEngineService();
        Binder caller = new Binder();
        Bundle extras = new Bundle();
        // The caller binder travels in the launch intent under EXTRA_CALLER.
        extras.putBinder(HostActivityStart.EXTRA_CALLER, caller);
        ActivityController<Activity> controller =
                Robolectric.buildActivity(Activity.class, new Intent().putExtras(extras)).create();
        // Reads the activity's token through the mirror accessor, as the key under which the
        // caller is stored.
        android.os.IBinder token = mirror.android.app.Activity.mToken.get(controller.get());
        assertNotNull(token);
        // After create the token maps to the caller binder, and destroying the activity removes
        // the mapping.
        assertSame(caller, VActivityManager.get().getSandboxCaller(token));
        controller.destroy();
        assertNull(VActivityManager.get().getSandboxCaller(token));
    }
}
