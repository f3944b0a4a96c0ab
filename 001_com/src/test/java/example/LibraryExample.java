/*
 * Uses three library features end to end in one Robolectric test, in order: a cloud-play session
 * against local servers, a TapTap login followed by a user-info fetch, and installing and starting
 * an APK in the sandbox. Each step waits on callbacks that set a shared AtomicBoolean. until()
 * pumps the main looper until that flag flips or about ten seconds pass. Nothing asserts, so an
 * answer that never comes only leaves a line unprinted. Servers and the host property are torn
 * down in finally blocks, so a failing step does not leave them running for the next.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnConfigListener;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.tapsdk.bootstrap.Callback;
import com.tapsdk.bootstrap.TapBootstrapImpl;
import com.tapsdk.bootstrap.account.TapLoginResultListener;
import com.tapsdk.bootstrap.account.entities.TapUser;
import com.tapsdk.bootstrap.exceptions.TapError;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.server.LoginApiServer;
import com.tds.common.entities.AccessToken;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.TdsApiClient;
import com.tds.sandbox.TapSandbox;
import com.tds.sandbox.TapSettingConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.AccessServer;
import standin.CloudPlayServer;

/**
 * The library used as a host app would use it, against the stand-ins of stubs/ on this machine:
 * a cloud-play session, a login with the user's info, and an app installed and started in the sandbox.
 * Run: mvn -B -pl 001_com -am test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * The one Robolectric application shared by all three steps. The SDK calls use it as their
     * context, and the sandbox step writes the APK into its cache dir.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // The steps run one after another on the same application, and their output lines,
        // prefixed with [example], are the only result.
        cloudPlay();
        login();
        sandbox();
    }

    private void cloudPlay() throws Exception {
        // The access server is started first so its URL can be handed to the cloud-play server
        // before that server starts.
        CloudPlayServer server = new CloudPlayServer("local-access-key");
        AccessServer access = new AccessServer(server::issued);
        access.start();
        server.setAccessSocketUrl(access.url());
        server.start();
        // Registers the user and game that the later requests refer to; the second addGame
        // argument is passed as it stands.
        server.addUser("player", "player-token");
        server.addGame("com.example.game", "NotPooled");
        // Points the singleton manager's SaaS auth URL at the local server before any
        // HmcpRequestManager is created.
        HmcpManager.getInstance().setHmcpSaasAuthUrl(server.url());
        try {
            // One flag serves all three cloud-play requests and is reset to false before each one.
            AtomicBoolean done = new AtomicBoolean();
            // First request: fetch a device id. Either callback ends the wait, and on success
            // did() reads the stored id back from preferences.
            new HmcpRequestManager(app, new Saas(done), new OnInitCallBackListener() {
                public void success() { print("device id: " + did()); done.set(true); }
                public void fail(String msg) { print("device id failed: " + msg); done.set(true); }
            }).getDeviceId();
            until(done);

            // A second manager, built with a WebSocketManager, handles config, play request and
            // stop. Its Saas listener shares the flag, so an error prompt or a type-1 response
            // ends the current wait.
            HmcpRequestManager player = new HmcpRequestManager(app, new Saas(done), new WebSocketManager(app));
            done.set(false);
            player.getConfigure("com.example.game", new OnConfigListener() {
                public void onSuccess() { print("config: received"); done.set(true); }
                public void onFail(String msg) { print("config failed: " + msg); done.set(true); }
            });
            until(done);

            // These credentials match the user registered with addUser above.
            UserInfo user = new UserInfo();
            user.userId = "player";
            user.userToken = "player-token";
            player.setUserInfo(user);
            // requestData takes the game as a Bundle: package name, channel, token, stream type
            // WEBRTC and landscape orientation.
            Bundle game = new Bundle();
            game.putString("appName", "com.example.game");
            game.putString("appChannel", "example");
            game.putString("cToken", "example");
            game.putString("streamType", "WEBRTC");
            game.putSerializable("orientation", ScreenOrientation.LANDSCAPE);
            done.set(false);
            player.requestData(game);
            until(done);
            print("access socket connections: " + access.getConnections().size());

            // The cloud id comes back as a decimal string and is parsed to a long to look the
            // instance up on the server.
            String cid = player.getCloudId();
            player.stopCloudService();
            player.dis2Access();
            // After stopping the service and disconnecting from access, this pumps up to 2000
            // passes until the server marks the instance released. The final line prints the
            // released flag either way.
            for (int i = 0; i < 2000 && !server.cid(Long.parseLong(cid)).released; i++) idle();
            print("stopped: cloud instance " + cid + " released " + server.cid(Long.parseLong(cid)).released);
        } finally {
            server.stop();
            access.stop();
        }
    }

    private void login() throws Exception {
        // The login server's URL goes into the HOST_PROPERTY system property, which is cleared in
        // finally so later code does not keep using it.
        LoginApiServer server = new LoginApiServer();
        System.setProperty(TdsApiClient.HOST_PROPERTY, server.url());
        // Static account name that TapLoginHelper uses; it is not reset after this step.
        TapLoginHelper.account = "ann";
        try {
            // A fully set-up Robolectric activity is handed to both init and loginByTapTap.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            TapBootstrapImpl bootstrap = new TapBootstrapImpl();
            AtomicBoolean done = new AtomicBoolean();
            // The listener is registered before init and login, and any of the three outcomes ends
            // the wait.
            bootstrap.registerLoginResultListener(new TapLoginResultListener() {
                public void loginSuccess(AccessToken token) { print("login: token " + token.kid); done.set(true); }
                public void loginFail(TapError error) { print("login failed: " + error.getMessage()); done.set(true); }
                public void loginCancel() { print("login cancelled"); done.set(true); }
            });
            TapConfig config = new TapConfig();
            config.regionType = 2;
            config.clientId = "example-client";
            config.clientSecret = "example-secret";
            bootstrap.init(activity, config);
            print("initialised: " + bootstrap.isInitialized());
            // Logs in with the public_profile scope. getUserInfo is requested only after that wait
            // ends, whatever the outcome was.
            bootstrap.loginByTapTap(activity, "public_profile");
            until(done);
            done.set(false);
            bootstrap.getUserInfo(new Callback<TapUser>() {
                public void onSuccess(TapUser user) { print("user: " + user.name + " (" + user.openid + ")"); done.set(true); }
                public void onFail(TapError error) { print("user info failed: " + error.getMessage()); done.set(true); }
            });
            until(done);
        } finally {
            server.stop();
            System.clearProperty(TdsApiClient.HOST_PROPERTY);
        }
    }

    private void sandbox() throws Exception {
        TapSandbox sandbox = TapSandbox.get();
        // The config names this application's own package as the main package and Activity as the
        // home activity, with no ext package.
        sandbox.startup(app, new TapSettingConfig() {
            public Class<? extends Activity> homeActivity() { return Activity.class; }
            public String getMainPackageName() { return app.getPackageName(); }
            public String getExtPackageName() { return null; }
        });
        // The engine service is started after startup has received the config; isLaunched prints
        // whether it came up.
        sandbox.startupEngineService();
        print("sandbox engine launched: " + sandbox.isLaunched());

        // the host's package parser is Robolectric's: it is told what the archive holds
        File apk = new File(app.getCacheDir(), "example-app.apk");
        // Only an empty classes.dex entry is written. The package name comes from the PackageInfo
        // registered below for this exact path, so the two path strings must match.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.closeEntry();
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);

        AtomicBoolean done = new AtomicBoolean();
        // Either install callback ends the wait. startApp then runs, and its result is printed
        // together with the next activity the shadow application recorded, if any.
        sandbox.install(apk.getPath(), new TapSandbox.InstallListener() {
            public void onSuccess(String path, String packageName) { print("installed: " + packageName); done.set(true); }
            public void onFailure(String path, int status) { print("install failed: status " + status); done.set(true); }
        });
        until(done);
        print("started: " + sandbox.startApp("com.example.app") + ", launched " + shadowOf(app).getNextStartedActivity());
    }

    private String did() {
        // Reads the device id saved under key_preference_did, passing an empty string as the
        // default.
        return com.privilin.hmcp.utils.DataUtils.getSharedInstance(app).getPreferences("key_preference_did", "");
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    private static void idle() throws InterruptedException {
        // Runs the queued main-looper tasks, then sleeps 5 ms to give other threads time between
        // passes, so each call takes at least 5 ms.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }

    private static void until(AtomicBoolean done) throws InterruptedException {
        // At most 2000 passes, which is at least about 10 s. After that it returns silently
        // whether or not done was set.
        for (int i = 0; i < 2000 && !done.get(); i++) idle();
    }

    /** Prints what the cloud-play service answers; a play is done once its stream is on the way. */
    private static class Saas implements HmcpRequestManager.OnHmcpSaasRequestListener {
        /**
         * The caller's flag. Only an error prompt or a type-1 response sets it, and the caller
         * resets it between requests.
         */
        private final AtomicBoolean done;

        Saas(AtomicBoolean done) {
            this.done = done;
        }

        /**
         * Any retry prompt counts as the end of the current request.
         */
        public void showRetryPrompt(String type, String errorCode, String errorMsg) {
            print("error " + errorCode + ": " + errorMsg);
            done.set(true);
        }

        public void onReceiveMetaInfos(int color, HashMap<String, String> metaInfos, List<TipsInfo> tips,
                Map<String, List<ResolutionInfo>> resolutions, List<IntroImageInfo> introImages) {
            print("meta infos: " + metaInfos.size() + " keys, resolutions " + resolutions.keySet());
        }

        public void onResponse(int type, String info) {
            print("response " + type + ": " + info);
            // Only response type 1 ends a wait; other types are printed and the wait goes on.
            if (type == 1) done.set(true);
        }

        /**
         * This and the remaining progress callbacks only print and never end a wait.
         */
        public void onGetCloudServiceSuccess(String cloudId, boolean isSaasError, String resultId) {
            print("cloud instance: " + cloudId);
        }

        public void playPreparation(int apkType, PlayStreamPayloadData streamInfo) {
            print("play preparation: apkType " + apkType);
        }

        public void waitStreamUrl(String info) {
            print("waiting for the stream: " + info);
        }

        public void handleMessage(String message) {
            print("message: " + message);
        }
    }
}
