/*
 * Tests TapBootstrapImpl's init, login, user info, logout, user center and test qualification
 * against one LoginApiServer per class, whose URL is placed in TdsApiClient.HOST_PROPERTY. Each
 * test builds a fresh activity and bootstrap that report to a Results object. Results pushes every
 * login outcome, logout and callback result into blocking queues. The await helper pumps the main
 * looper while it polls a queue, so each asynchronous answer is read in arrival order.
 * TapLoginHelper's static account and userCancels fields steer the sign-in step and are reset
 * before each test.
 */
package com.tapsdk.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.tapsdk.bootstrap.account.AccountManager;
import com.tapsdk.bootstrap.account.TapLoginResultListener;
import com.tapsdk.bootstrap.account.TapUserStatusChangedListener;
import com.tapsdk.bootstrap.account.entities.TapUser;
import com.tapsdk.bootstrap.account.entities.TapUserDetails;
import com.tapsdk.bootstrap.exceptions.InvalidAccountError;
import com.tapsdk.bootstrap.exceptions.TapAuthorizationFailError;
import com.tapsdk.bootstrap.exceptions.TapError;
import com.tapsdk.bootstrap.exceptions.TapLoginFailError;
import com.tapsdk.bootstrap.init.exceptions.UnInitializedError;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.server.LoginApiServer;
import com.tds.common.entities.AccessToken;
import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.TdsApiClient;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TapBootstrapImplTest {

    /**
     * Static because it is started once in startServer and shared by all tests; tests that need a
     * different host swap the property and restore it.
     */
    private static LoginApiServer server;
    private Activity activity;
    private TapBootstrapImpl bootstrap;
    private final Results results = new Results();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LoginApiServer();
        // Points the API client at the local server; stopServer clears the property again.
        System.setProperty(TdsApiClient.HOST_PROPERTY, server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(TdsApiClient.HOST_PROPERTY);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bootstrap = new TapBootstrapImpl();
        bootstrap.registerLoginResultListener(results);
        bootstrap.registerUserStatusChangeListener(results);
        // These static fields are changed by some tests, so each test starts from a signed-in user
        // who does not cancel.
        TapLoginHelper.account = "ann";
        TapLoginHelper.userCancels = false;
    }

    private static TapConfig config(String clientSecret) {
        TapConfig config = new TapConfig();
        // regionType 2 is the default here; one test switches a copy to 1.
        config.regionType = 2;
        config.clientId = "client-1";
        config.clientSecret = clientSecret;
        return config;
    }

    /**
     * Inits the bootstrap, logs in and waits for the answer. The cast fails if the login delivers
     * an error instead of a token.
     */
    private AccessToken login() throws Exception {
        bootstrap.init(activity, config("secret"));
        bootstrap.loginByTapTap(activity, "public_profile");
        return (AccessToken) await(results.logins);
    }

    @Test
    public void initSucceedsOnceAndNeedsAClientSecret() throws Exception {
        TapBootstrapImpl noSecret = new TapBootstrapImpl();
        // An empty client secret leaves the instance uninitialized.
        noSecret.init(activity, config(""));
        assertFalse(noSecret.isInitialized());

        bootstrap.init(activity, config("secret"));
        // The repeated init is refused, as the comment below spells out.
        bootstrap.init(activity, config("secret"));
        assertTrue(bootstrap.isInitialized());
        // the refused second init subscribed nothing again: the login reaches the listener once
        bootstrap.loginByTapTap(activity);
        await(results.logins);
        // After the first login answer, waits 200 ms more and drains the looper, so a duplicate
        // delivery would show up in the queue.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(results.logins.isEmpty());
    }

    @Test
    public void loginHandsTheGameTheSessionToken() throws Exception {
        TapConfig cn = config("secret");
        cn.regionType = 1;
        bootstrap.init(activity, cn);
        assertNull(bootstrap.getCurrentToken());
        bootstrap.loginByTapTap(activity, "public_profile");
        AccessToken token = (AccessToken) await(results.logins);
        // The token held by the bootstrap is the one delivered to the listener.
        assertEquals(token.kid, bootstrap.getCurrentToken().kid);
        // the SDK's X-UA header reaches the API server
        assertNotNull(server.userAgents.get(AccountManager.LOGIN));
    }

    @Test
    public void initRenewsAStoredSessionOrLogsOut() throws Exception {
        AccessToken first = login();
        // A new instance on the same activity reads the stored session at init.
        TapBootstrapImpl restarted = new TapBootstrapImpl();
        restarted.registerLoginResultListener(results);
        restarted.init(activity, config("secret"));
        // Polls for up to 500 * 10 ms = 5 s until the renewed token's kid differs from the first
        // one.
        for (int i = 0; i < 500 && first.kid.equals(restarted.getCurrentToken().kid); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotEquals(first.kid, restarted.getCurrentToken().kid);
        restarted.getUserInfo(results.<TapUser>callback());
        assertEquals("ann", ((TapUser) await(results.results)).name);
        // Renewing a stored session does not go through the login listener.
        assertTrue(results.logins.isEmpty());

        // a stored session whose refresh the server refuses ends with a logout
        activity.getSharedPreferences("tapsdk_account", 0).edit().putString("access_token",
                "{\"kid\":\"" + restarted.getCurrentToken().kid + "\",\"mac_key\":\"forged\"}").commit();
        TapBootstrapImpl forged = new TapBootstrapImpl();
        forged.registerUserStatusChangeListener(results);
        forged.init(activity, config("secret"));
        TapError logout = (TapError) await(results.logouts);
        assertTrue(logout instanceof InvalidAccountError);
        assertEquals("invalid_signature", logout.getMessage());
        assertNull(forged.getCurrentToken());
    }

    @Test
    public void loginFailsCancelsOrNeedsInit() throws Exception {
        bootstrap.loginByTapTap(activity);
        // A login before init fails at once with UnInitializedError.
        assertTrue(await(results.logins) instanceof UnInitializedError);

        bootstrap.init(activity, config("secret"));
        // With no account, the sign-in step ends with the server's login_required error.
        TapLoginHelper.account = null;
        bootstrap.loginByTapTap(activity);
        Object failure = await(results.logins);
        assertTrue(failure instanceof TapAuthorizationFailError);
        assertEquals("login_required", ((TapError) failure).getMessage());

        TapLoginHelper.userCancels = true;
        bootstrap.loginByTapTap(activity);
        // A cancel is queued as the string "cancel".
        assertEquals("cancel", await(results.logins));

        // a sign-in token the API server never issued is refused in the exchange
        TapLoginHelper.account = "ann";
        TapLoginHelper.userCancels = false;
        // A second server has never issued this sign-in token. The finally block restores the
        // shared host so later tests reach it.
        LoginApiServer other = new LoginApiServer();
        System.setProperty(TdsApiClient.HOST_PROPERTY, other.url());
        try {
            bootstrap.loginByTapTap(activity);
            failure = await(results.logins);
        } finally {
            other.stop();
            System.setProperty(TdsApiClient.HOST_PROPERTY, server.url());
        }
        assertTrue(failure instanceof TapLoginFailError);
        assertEquals("invalid_grant", ((TapError) failure).getMessage());
        // The refused exchange leaves no current token.
        assertNull(bootstrap.getCurrentToken());
    }

    @Test
    public void userInfoAndDetailComeFromTheServer() throws Exception {
        login();
        bootstrap.getUserInfo(results.<TapUser>callback());
        TapUser user = (TapUser) await(results.results);
        assertEquals("ann", user.name);
        bootstrap.getUserDetailInfo(results.<TapUserDetails>callback());
        TapUserDetails details = (TapUserDetails) await(results.results);
        assertEquals(user.openid, details.openid);
        // The details are tied to the same openid, and the server assigns a positive id.
        assertTrue(details.id > 0);
    }

    @Test
    public void userInfoFailsWithCodeOne() throws Exception {
        bootstrap.getUserInfo(results.<TapUser>callback());
        TapError error = (TapError) await(results.results);
        // Before init the error has code 1, the UnInitializedError message and an empty detail
        // message.
        assertEquals(1, error.code);
        assertEquals(new UnInitializedError().getMessage(), error.getMessage());
        assertEquals("", error.detailMessage);

        bootstrap.init(activity, config("secret"));
        bootstrap.getUserDetailInfo(results.<TapUserDetails>callback());
        error = (TapError) await(results.results);
        assertEquals(1, error.code);
        // After init but before login, both the message and the detail are not_logged_in, still
        // with code 1.
        assertEquals("not_logged_in", error.getMessage());
        assertEquals("not_logged_in", error.detailMessage);
    }

    @Test
    public void logoutTellsTheStatusListener() throws Exception {
        login();
        // An explicit logout reports an error object with code 0 and clears the token.
        bootstrap.logout();
        TapError error = (TapError) await(results.logouts);
        assertEquals(0, error.code);
        assertNull(bootstrap.getCurrentToken());
    }

    @Test
    public void revokedTokenForcesLogout() throws Exception {
        // Revokes the kid of the fresh login token on the server.
        server.revoke(login().kid);
        bootstrap.getUserInfo(results.<TapUser>callback());
        // The refused call is reported as access_denied, and a forced logout with
        // InvalidAccountError follows on the status queue.
        assertEquals("access_denied", ((TapError) await(results.results)).detailMessage);
        TapError logout = (TapError) await(results.logouts);
        assertTrue(logout instanceof InvalidAccountError);
        assertNull(bootstrap.getCurrentToken());
    }

    @Test
    public void userCenterShowsOnlyAfterInitInTheChosenLanguage() throws Exception {
        // Before init no dialog is shown.
        bootstrap.openUserCenter(activity);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        login();
        bootstrap.setPreferLang(LocalizeManager.LANGUAGE_EN);
        bootstrap.openUserCenter(activity);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("User Center", shadowOf(dialog).getTitle().toString());
        // The user name in the message arrives later than the dialog, so the test polls for up to
        // about 5 s.
        for (int i = 0; i < 500 && !"ann".equals(String.valueOf(shadowOf(dialog).getMessage())); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("ann", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        bootstrap.setPreferLang(LocalizeManager.LANGUAGE_ZH);
        bootstrap.openUserCenter(activity);
        ShadowLooper.idleMainLooper();
        // After switching the language, the dialog title is the Chinese one.
        assertEquals("用户中心", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void testQualificationFollowsTheServer() throws Exception {
        login();
        bootstrap.getTestQualification(results.<Boolean>callback());
        assertEquals(false, await(results.results));
        // Registering the user as a tester on the server turns the answer from false to true.
        server.addTester("ann");
        bootstrap.getTestQualification(results.<Boolean>callback());
        assertEquals(true, await(results.results));
    }

    @Test
    public void testQualificationFailureCodes() throws Exception {
        login();
        LoginApiServer other = new LoginApiServer();
        try {
            // The other server never issued this token, so it answers 401 with invalid_token.
            System.setProperty(TdsApiClient.HOST_PROPERTY, other.url());
            bootstrap.getTestQualification(results.<Boolean>callback());
            TapError error = (TapError) await(results.results);
            assertEquals(401, error.code);
            assertEquals("invalid_token", error.detailMessage);
            other.stop();
            // With the other server stopped, the request cannot connect, and the error code is
            // 80000.
            bootstrap.getTestQualification(results.<Boolean>callback());
            assertEquals(80000, ((TapError) await(results.results)).code);
        } finally {
            other.stop();
            System.setProperty(TdsApiClient.HOST_PROPERTY, server.url());
        }
    }

    /**
     * Up to 1000 rounds of draining the looper and a 10 ms poll, about 10 s in all; returns the
     * first queued item or fails.
     */
    private static Object await(BlockingQueue<Object> queue) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            Object item = queue.poll(10, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("no answer");
    }

    private static class Results implements TapLoginResultListener, TapUserStatusChangedListener {
        final BlockingQueue<Object> logins = new LinkedBlockingQueue<>();
        final BlockingQueue<Object> logouts = new LinkedBlockingQueue<>();
        /**
         * Successes and errors from every callback share this one queue, so tests cast whatever
         * arrives first.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        <R> Callback<R> callback() {
            return new Callback<R>() {
                @Override
                public void onSuccess(R result) {
                    results.add(result);
                }

                @Override
                public void onFail(TapError error) {
                    results.add(error);
                }
            };
        }

        @Override
        public void loginSuccess(AccessToken accessToken) {
            logins.add(accessToken);
        }

        @Override
        public void loginFail(TapError error) {
            logins.add(error);
        }

        @Override
        public void loginCancel() {
            logins.add("cancel");
        }

        @Override
        public void onLogout(TapError error) {
            logouts.add(error);
        }
    }
}
