/*
 * Holds one process-wide session token, which init reads from private preferences and save writes
 * back. Sign-in and refresh exchanges run one at a time on a background thread, post to the SDK
 * API server and publish each result on a PublishSubject. init should run before any exchange,
 * because until preferences exist, save changes only the in-memory token.
 */
package com.tapsdk.bootstrap.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.bootstrap.account.entities.TapUser;
import com.tapsdk.bootstrap.account.model.TapLoginAction;
import com.tapsdk.bootstrap.account.model.TapLogoutAction;
import com.tapsdk.bootstrap.entities.ThirdPartyToken;
import com.tapsdk.bootstrap.exceptions.InvalidAccountError;
import com.tapsdk.bootstrap.model.Action;
import com.tapsdk.bootstrap.net.TapBootStrapService;
import com.tapsdk.bootstrap.utils.BootstrapLogger;
import com.tds.common.entities.AccessToken;
import com.tds.common.net.Skynet;
import com.tds.common.net.exception.ServerException;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.tds.common.reactor.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the SDK API server's session token in preferences. Logins and silent refreshes are announced on the status
 * observable as TapLoginAction, a refused refresh as TapLogoutAction; the game ends the session with logout().
 */
public class AccountManager {

    public static final String LOGIN = "/api/v1/login";
    public static final String REFRESH = "/api/v1/token/refresh";
    private static final String KEY_TOKEN = "access_token";
    private static final AccountManager INSTANCE = new AccountManager();

    /**
     * One thread runs exchanges in the order they are queued, so two never overlap and the last to
     * finish leaves its token stored.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * A subscriber sees only the actions published after it subscribes; nothing is replayed.
     */
    private final PublishSubject<Action<AccessToken>> statusChanged = PublishSubject.create();
    /**
     * Both fields are volatile because init, the executor thread and game callers read and write
     * them from different threads.
     */
    private volatile SharedPreferences preferences;
    private volatile AccessToken currentToken;

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("tapsdk_account", Context.MODE_PRIVATE);
        String json = preferences.getString(KEY_TOKEN, null);
        try {
            currentToken = json == null ? null : new AccessToken(json);
        } catch (Exception e) {
            // An unreadable stored token is dropped from memory and from preferences, so later
            // starts begin signed out instead of failing on it again.
            BootstrapLogger.e("stored token unreadable");
            save(null);
        }
    }

    public AccessToken getCurrentToken() {
        return currentToken;
    }

    public Observable<Action<AccessToken>> getUserLoginStatusChangedObservable() {
        return statusChanged;
    }

    public Observable<Map<String, String>> getCurrentUserInfo() {
        // Nothing is sent until a subscription. The request then blocks the subscribing thread
        // until the server answers, so subscribe off the main thread.
        return Observable.create(new Observable.OnSubscribe<Map<String, String>>() {
            @Override
            public void call(Subscriber<? super Map<String, String>> subscriber) {
                try {
                    // single() fails unless exactly one user is emitted; that failure reaches
                    // onError, as a network error does.
                    TapUser user = new TapBootStrapService().getUserInfo().toBlocking().single();
                    Map<String, String> info = new HashMap<>();
                    info.put("openid", user.openid);
                    info.put("unionid", user.unionid);
                    info.put("name", user.name);
                    info.put("avatar", user.avatar);
                    subscriber.onNext(info);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /** Exchanges the sign-in token for a session; the outcome is a TapLoginAction the game is told of. */
    public void login(final ThirdPartyToken token) {
        // login returns at once, and the outcome arrives only through the status observable.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> form = new HashMap<>();
                form.put("token", token.token);
                exchange(LOGIN, form, true);
            }
        });
    }

    /** Renews a stored session; the game is not told of it. */
    public void refreshToken() {
        // With no session, nothing is queued and nothing is published.
        if (currentToken == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                exchange(REFRESH, new HashMap<String, String>(), false);
            }
        });
    }

    /**
     * Only local state changes: no server call is made and no action is published.
     */
    public void logout() {
        save(null);
    }

    /**
     * On failure, a login publishes code 1 with the error message. A refresh clears the session
     * only for a ServerException whose message lacks access_denied; in every other case it keeps
     * the token and publishes nothing.
     */
    private void exchange(String path, Map<String, String> form, boolean notifyGame) {
        try {
            // A reply that doesn't parse as an AccessToken throws here and takes the failure path,
            // so nothing is saved.
            AccessToken token = new AccessToken(Skynet.getInstance().getTdsClient("TapSDK").post(path, form));
            save(token);
            statusChanged.onNext(new TapLoginAction(0, "", token, notifyGame));
        } catch (Exception e) {
            BootstrapLogger.e(path + " failed:" + e.getMessage());
            if (notifyGame) {
                statusChanged.onNext(new TapLoginAction(1, e.getMessage(), null, true));
            } else if (e instanceof ServerException && !e.getMessage().contains("access_denied")) {
                // a refused refresh ends the session; "access_denied" is left to the network error hook
                save(null);
                statusChanged.onNext(new TapLogoutAction(new InvalidAccountError(e.getMessage())));
            }
        }
    }

    private void save(AccessToken token) {
        currentToken = token;
        if (preferences != null) {
            // A null token removes the key, so the next init finds none and starts signed out;
            // apply writes to disk in the background.
            preferences.edit().putString(KEY_TOKEN, token == null ? null : token.originalJson).apply();
        }
    }
}
