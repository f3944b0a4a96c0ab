/*
 * Base for tests of the cloud-play request flow under Robolectric. Before each test it starts a
 * local access server and a cloud-play server, registers two users and three games of different
 * pool types, and points the SDK's auth URL at the cloud-play server. The class itself is every
 * listener the SDK calls back, and each callback appends one string to events, so tests assert on
 * that log. until, await and find poll the log while driving the main looper, and registerDevice
 * and play run the common setup steps after clearing it.
 */
package com.privilin.hmcp.business;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.enums.ErrorType;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.OnConfigListener;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnGetPublicIPV4Listener;
import com.privilin.hmcp.listeners.OnGetResolutionsCallBackListener;
import com.privilin.hmcp.listeners.OnIdcQueryCallBackListener;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnSaveGameCallBackListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.AccessServer;
import standin.CloudPlayServer;

/**
 * Starts the cloud-play and access stand-ins, points the SDK at them and records every callback
 * as "kind:values" in events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudPlayTest implements HmcpRequestManager.OnHmcpSaasRequestListener, HmcpPlayerListener,
        OnInitCallBackListener, OnConfigListener, OnSaveGameCallBackListener, OnUpdataGameUIDListener,
        OnGetResolutionsCallBackListener, OnIdcQueryCallBackListener, OnGetPublicIPV4Listener, OnLivingListener,
        OnContronListener {

    /**
     * Three package names, one per pool type registered in startServers, so a test picks the
     * pooling behaviour by the game it plays.
     */
    static final String GAME = "com.example.game", POOLED = "com.example.pooled", WARM = "com.example.warm";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so callbacks can add entries while find iterates the list on the test thread.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    CloudPlayServer server;
    AccessServer access;

    @Before
    public void startServers() throws Exception {
        server = new CloudPlayServer("local-access-key");
        // The access server is built around the cloud-play server's issued method and started
        // first, so its URL can be handed to the cloud-play server before that server starts.
        access = new AccessServer(server::issued);
        access.start();
        server.setAccessSocketUrl(access.url());
        server.start();
        server.addUser("u1", "t1");
        server.addUser("u2", "t2");
        server.addGame(GAME, "NotPooled");
        server.addGame(POOLED, "PooledWithRestart");
        server.addGame(WARM, "PooledWithoutRestart");
        // HmcpManager is a singleton, so each test points it at the server it has just started.
        HmcpManager.getInstance().setHmcpSaasAuthUrl(server.url());
    }

    @After
    public void stopServers() {
        // Both servers are stopped after each test, whatever the test's outcome.
        server.stop();
        access.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms, and each turn idles the paused main looper so posted callbacks run.
        // After 10 s it fails with the whole event log in the message.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; events: " + events);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first event starting with prefix, once it came. */
    String await(String prefix) throws InterruptedException {
        until(() -> find(prefix) != null);
        // until returns no value, so find runs again. With nothing cleared in between, it returns
        // the same first match.
        return find(prefix);
    }

    String find(String prefix) {
        // Returns the first match in insertion order. For example, after response:1:abc and
        // response:2:x, the prefix response: returns response:1:abc.
        for (String event : events) if (event.startsWith(prefix)) return event;
        return null;
    }

    /** Gets a device id as the SDK's init does (action 104). */
    String registerDevice() throws InterruptedException {
        // Building the manager with the init listener routes its result to success(), which the
        // log records as init:ok.
        new HmcpRequestManager(context, this, (OnInitCallBackListener) this).getDeviceId();
        await("init:");
        // The log is cleared so later awaits cannot match the init event.
        events.clear();
        // Reads the id back from shared preferences and returns 0 when no id was saved under that
        // key.
        return com.privilin.hmcp.utils.DataUtils.getSharedInstance(context).getPreferences("key_preference_did", "0");
    }

    /** A play manager as the SDK builds it, with a websocket manager. */
    HmcpRequestManager player() {
        HmcpRequestManager manager = new HmcpRequestManager(context, this, new WebSocketManager(context));
        // Player events reach this class through this listener and land in the log as
        // playerMessage, playerError and playerOnError.
        manager.setHmcpPlayerListener(this);
        return manager;
    }

    static UserInfo user(String id, String token) {
        UserInfo user = new UserInfo();
        user.userId = id;
        user.userToken = token;
        return user;
    }

    static Bundle game(String pkg) {
        Bundle bundle = new Bundle();
        bundle.putString("appName", pkg);
        bundle.putString("appChannel", "ch");
        bundle.putString("cToken", "ct");
        bundle.putString("streamType", "WEBRTC");
        bundle.putSerializable("orientation", ScreenOrientation.LANDSCAPE);
        return bundle;
    }

    /** Starts a play of pkg for the user and waits until the access socket is up; returns the cid. */
    String play(HmcpRequestManager manager, String uid, String token, String pkg) throws InterruptedException {
        // Clearing first means await sees only this play's events, not those of an earlier
        // session.
        events.clear();
        manager.setUserInfo(user(uid, token));
        manager.requestData(game(pkg));
        // Only a response of type 1 ends the wait. Responses of other types stay in the log
        // without matching.
        await("response:1:");
        // The cloud id must be set by this point, and the assertion fails the test instead of
        // returning null.
        assertNotNull(manager.getCloudId());
        return manager.getCloudId();
    }

    @Override public void showRetryPrompt(String type, String errorCode, String errorMsg) { events.add("retry:" + errorCode + ":" + errorMsg); }
    @Override public void onReceiveMetaInfos(int color, HashMap<String, String> metaInfos, List<TipsInfo> tips,
            Map<String, List<ResolutionInfo>> res, List<IntroImageInfo> introImages) {
        // Records the sizes of the WEBRTC and RTMP resolution lists, followed by the meta map.
        events.add("meta:" + res.get("WEBRTC").size() + "," + res.get("RTMP").size() + ":" + metaInfos);
    }
    @Override public void onResponse(int type, String info) { events.add("response:" + type + ":" + info); }
    @Override public void onGetCloudServiceSuccess(String cid, boolean isSaas, String resultId) { events.add("success:" + cid + ":" + isSaas + ":" + resultId); }
    @Override public void playPreparation(int apkType, PlayStreamPayloadData data) { events.add("prepare:" + apkType + ":" + data.inputUrl); }
    @Override public void waitStreamUrl(String info) { events.add("wait:" + info); }
    @Override public void handleMessage(String message) { events.add("message:" + message); }
    @Override public void onPlayerError(String code, String msg) { events.add("playerError:" + code); }
    @Override public void onMessage(Message message) { events.add("playerMessage:" + message.type + ":" + message.payload); }
    @Override public void onError(ErrorType type, String msg) { events.add("playerOnError:" + msg); }
    /**
     * The success and fail overloads come from different listeners, and the prefix in each string
     * tells which listener fired.
     */
    @Override public void success() { events.add("init:ok"); }
    @Override public void onSuccess() { events.add("config:ok"); }
    @Override public void onFail(String msg) { events.add("config:fail:" + msg); }
    @Override public void success(boolean result) { events.add("result:" + result); }
    /**
     * The ids are joined with spaces and the trailing space is trimmed, so ids 1 and 2 give
     * resolutions:1 2.
     */
    @Override public void success(List<ResolutionInfo> list) {
        StringBuilder ids = new StringBuilder("resolutions:");
        for (ResolutionInfo info : list) ids.append(info.id).append(' ');
        events.add(ids.toString().trim());
    }
    @Override public void success(String url, String ip) { events.add("idc:" + url + ":" + ip); }
    @Override public void success(String ipv4) { events.add("ipv4:" + ipv4); }
    @Override public void fail(String msg) { events.add("fail:" + msg); }
    @Override public void start(boolean ok, String msg) { events.add("liveStart:" + ok + ":" + msg); }
    @Override public void stop(boolean ok, String msg) { events.add("liveStop:" + ok + ":" + msg); }
    @Override public void pinCodeResult(boolean ok, String cid, String pin, String msg) { events.add("pin:" + ok + ":" + msg); }
    @Override public void contronResult(boolean ok, String msg) { events.add("control:" + ok + ":" + msg); }
}
