/*
 * Checks a TapSettingConfig built by TapSandboxTest.config for the host package com.taptap under
 * Robolectric. The checks cover how it filters intents to login entries, which intents it treats
 * as host intents, how it rewrites launcher intents, and its fixed switches. Only the filtering
 * test starts the sandbox first. That test then reads the toast Robolectric recorded after each
 * blocked intent; the other tests use the config on its own.
 */
package com.tds.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TapSettingConfigTest {
    /**
     * JUnit builds a new test instance for each method, so each test gets its own config and no
     * state carries over between tests.
     */
    private final TapSettingConfig config = TapSandboxTest.config("com.taptap");

    /**
     * Builds an explicit intent whose component is the only thing set, which is what the
     * component-based checks below look at.
     */
    private static Intent to(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    @Test
    public void filterIntentBlocksLoginEntriesOfAbsentApps() {
        TapSandbox.get().startup(RuntimeEnvironment.getApplication(), config);
        // Each blocked entry returns null and leaves its own toast. The toast is checked right
        // after each call because getTextOfLatestToast reports only the newest one.
        Intent wx = to("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity");
        Intent qq = to("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity");
        assertNull(config.filterIntent(wx, "com.example.game"));
        assertEquals("不支持微信登陆!", ShadowToast.getTextOfLatestToast());
        assertNull(config.filterIntent(qq, "com.example.game"));
        assertEquals("不支持QQ登陆!", ShadowToast.getTextOfLatestToast());

        // Another activity of the same package, a null intent and an intent without a component
        // all come back as the very same instance, which assertSame checks.
        Intent other = to("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        assertSame(other, config.filterIntent(other, "com.example.game"));
        assertSame(null, config.filterIntent(null, "com.example.game"));
        Intent noComponent = new Intent(Intent.ACTION_VIEW);
        assertSame(noComponent, config.filterIntent(noComponent, "com.example.game"));

        // With onWxLogin returning true, the first entry passes through untouched while the second
        // stays blocked, so each login entry has its own switch.
        TapSettingConfig allowing = new TapSettingConfig() {
            public Class<? extends Activity> homeActivity() {
                return Activity.class;
            }

            public String getMainPackageName() {
                return "com.taptap";
            }

            public String getExtPackageName() {
                return null;
            }

            public boolean onWxLogin(String from) {
                return true;
            }
        };
        assertSame(wx, allowing.filterIntent(wx, "com.example.game"));
        assertNull(allowing.filterIntent(qq, "com.example.game"));
    }

    @Test
    public void hostAndLauncherIntents() {
        // An explicit intent to the main package and a market: view intent count as host intents.
        // Another package, an https view and an empty intent do not.
        assertTrue(config.isHostIntent(to("com.taptap", "com.taptap.Main")));
        assertTrue(config.isHostIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=a"))));
        assertFalse(config.isHostIntent(to("com.other", "com.other.Main")));
        assertFalse(config.isHostIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.test/"))));
        assertFalse(config.isHostIntent(new Intent()));

        // A launcher intent for a guest package is replaced by one aimed at homeActivity inside
        // the main package. Its flags are compared exactly, so FLAG_ACTIVITY_NEW_TASK must be the
        // only flag set.
        Intent launcher = config.onHandleLauncherIntent(to("com.example.game", "com.example.game.Main"));
        assertEquals(new ComponentName("com.taptap", Activity.class.getName()), launcher.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launcher.getFlags());
    }

    @Test
    public void otherSettings() {
        assertTrue(config.isEnableIORedirect());
        assertFalse(config.isAllowCreateShortcut());
        // These two switches are per package: the listed package uses its real APK path but not
        // its real data dir, while com.example.game does not get the real APK path.
        assertTrue(config.isUseRealApkPath("com.seeyon.cmp"));
        assertFalse(config.isUseRealApkPath("com.example.game"));
        assertFalse(config.isUseRealDataDir("com.seeyon.cmp"));
        assertTrue(config.isEnableVirtualSdcardAndroidData());
    }
}
