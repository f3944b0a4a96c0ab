package com.taptap.tds.tapcanary.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.taptap.sandbox.client.core.SettingConfig;
import com.taptap.sandbox.client.core.VirtualCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StarterConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void outsidePackagesStartWithTheDefaultBrowser() {
        ReflectionHelpers.setStaticField(Starter.class, "outsidePackages", null);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-site.example")), browser);
        assertEquals(List.of("org.example.browser", "com.tencent.mm", "com.tencent.mobileqq",
                "com.eg.android.AlipayGphone", "com.sina.weibo", "com.instagram.android"),
                Starter.getDefaultOutsidePackages(app));

        SettingConfig config = VirtualCore.getConfig();
        assertTrue(config.isOutsidePackage("org.example.browser"));
        assertTrue(config.isOutsidePackage("com.sina.weibo"));
        assertFalse(config.isOutsidePackage("com.example.game"));
    }

    @Test
    public void filterIntentRenamesTapActions() {
        SettingConfig config = VirtualCore.getConfig();
        assertEquals("com.taptap.sdk.canary.action",
                config.filterIntent(new Intent("com.taptap.sdk.action"), "com.example.game").getAction());
        assertEquals("com.taptap.sdk.canary.action",
                config.filterIntent(new Intent("com.play.taptap.billing.CheckLicenseAct"), "com.example.game").getAction());
        assertEquals("com.taptap.global.sdk.canary.action",
                config.filterIntent(new Intent("com.taptap.global.sdk.action"), "com.example.game").getAction());
        assertEquals(Intent.ACTION_VIEW, config.filterIntent(new Intent(Intent.ACTION_VIEW), "com.example.game").getAction());
    }

    @Test
    public void requestPermissionIsLoggedInVirtualApps() {
        SettingConfig config = VirtualCore.getConfig();
        Intent request = new Intent("android.content.pm.action.REQUEST_PERMISSIONS");
        String[] permissions = {"android.permission.CAMERA"};
        assertSame(request, config.requestPermission(request, permissions));
        assertTrue(ShadowLog.getLogsForTag("Permission").isEmpty());

        ShadowApplication.setProcessName(app.getPackageName() + ":p0");
        Starter.startUp(app);
        config = VirtualCore.getConfig();
        assertSame(request, config.requestPermission(request, permissions));
        assertEquals("Ext App <null> requesting permissions: [android.permission.CAMERA]",
                ShadowLog.getLogsForTag("Permission").get(0).msg);
    }
}
