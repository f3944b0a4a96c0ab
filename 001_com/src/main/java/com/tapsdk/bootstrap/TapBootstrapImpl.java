/*
 * Bootstraps the SDK and routes account events to the game. `init` sets up the account manager and
 * an HTTP client registered under "TapSDK". It loads optional components through
 * `IscServiceManager`, each enabled by a manifest meta-data flag, then configures localization and
 * trackers. Login results come back from `AccountManager` as status actions on a main-thread
 * subscription, which notifies the registered login and user-status listeners and the friends
 * service. User-info calls check the `initialized` flag, fetch on the io scheduler and deliver on
 * the main thread. Both explicit logout and auth errors seen by the network error handler end in
 * `logoutReal`, so `init` must succeed before login or user calls do any work.
 */
package com.tapsdk.bootstrap;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tapsdk.bootstrap.account.AccountManager;
import com.tapsdk.bootstrap.account.TapLoginResultListener;
import com.tapsdk.bootstrap.account.TapUserStatusChangedListener;
import com.tapsdk.bootstrap.account.entities.TapUser;
import com.tapsdk.bootstrap.account.entities.TapUserDetails;
import com.tapsdk.bootstrap.account.model.TapLoginAction;
import com.tapsdk.bootstrap.account.model.TapLogoutAction;
import com.tapsdk.bootstrap.account.usercenter.UserCenterDialogFragment;
import com.tapsdk.bootstrap.authorization.AuthorizationTask;
import com.tapsdk.bootstrap.authorization.signin.AuthorizationCallback;
import com.tapsdk.bootstrap.entities.TapSdkInitResult;
import com.tapsdk.bootstrap.entities.ThirdPartyToken;
import com.tapsdk.bootstrap.exceptions.InvalidAccountError;
import com.tapsdk.bootstrap.exceptions.TapAuthorizationFailError;
import com.tapsdk.bootstrap.exceptions.TapError;
import com.tapsdk.bootstrap.exceptions.TapLoginFailError;
import com.tapsdk.bootstrap.init.exceptions.ReInitError;
import com.tapsdk.bootstrap.init.exceptions.UnInitializedError;
import com.tapsdk.bootstrap.model.Action;
import com.tapsdk.bootstrap.net.CheckNetworkManager;
import com.tapsdk.bootstrap.net.HostManager;
import com.tapsdk.bootstrap.net.HttpEventListener;
import com.tapsdk.bootstrap.net.TapBootStrapService;
import com.tapsdk.bootstrap.net.interceptors.ChangeHostInterceptor;
import com.tapsdk.bootstrap.tracker.LoginTrackerHelper;
import com.tapsdk.bootstrap.utils.BootstrapLogger;
import com.taptap.sdk.IscTapLoginService;
import com.taptap.sdk.LoginSdkConfig;
import com.taptap.sdk.RegionType;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.exceptions.ServerError;
import com.taptap.sdk.tracker.event.AuthorizationBackEvent;
import com.taptap.sdk.tracker.event.AuthorizationOpenEvent;
import com.taptap.sdk.tracker.event.AuthorizationProfileEvent;
import com.taptap.sdk.tracker.event.AuthorizationTokenEvent;
import com.tds.common.account.TDSPlatformAccount;
import com.tds.common.account.TdsAccount;
import com.tds.common.entities.AccessToken;
import com.tds.common.entities.TapAccountProvider;
import com.tds.common.entities.TapConfig;
import com.tds.common.entities.TapDBConfig;
import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TDSNetInterceptor;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.XUAParams;
import com.tds.common.net.error.ErrorHandler;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.intercerptor.AddXUAInterceptor;
import com.tds.common.net.intercerptor.AuthInterceptor;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.RxBus;
import com.tds.common.reactor.Subscriber;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.functions.Func1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.tracker.TdsTrackerConfig;
import com.tds.common.tracker.TdsTrackerManager;
import com.tds.common.utils.GUIDHelper;
import com.tds.common.utils.Preconditions;
import com.tds.common.utils.SP;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TapBootstrapImpl implements ITapBootstrap {

    /**
     * Set true only at the end of a successful `init` and never reset here. `isInitialized`,
     * `checkInitialized`, `loginByTapTap` and `openUserCenter` read it to reject calls made before
     * initialization.
     */
    boolean initialized = false;
    /**
     * Set once the account and tracker subscriptions exist. A retry of `init` after a failure
     * skips subscribing again, while the `initialized` flag still allows that retry.
     */
    private boolean listenersSubscribed = false;
    private static final String MOMENT_COMPONENT = "moment_model";
    private static final String FRIENDS_COMPONENT = "friends_model";
    private static final String FRIENDS_UI_COMPONENT = "friends_ui_model";
    private static final String TAPDB_COMPONENT = "tapdb_model";
    public static final String TAG = "TapBootStrapImpl";

    public final static String TRACKER_ENDPOINT_DOMESTIC = "openlog.taptap.com";
    public final static String TRACKER_ENDPOINT_IO = "openlog.tap.io";

    /**
     * Single slot: registering again replaces the previous listener. It is read both by the
     * account listener, for the final login result, and by `loginByTapTap`, for authorization
     * failure or cancel.
     */
    private TapLoginResultListener loginResultListener;
    private TapUserStatusChangedListener userStatusChangeListener;

    /**
     * Backs `getUserInfo` and `getUserDetailInfo`; both calls reach it only after the
     * `checkInitialized` gate emits.
     */
    private final TapBootStrapService coreService = new TapBootStrapService();

    /**
     * Builds one `TdsHttp` client and registers it with `Skynet` under the "TapSDK" key.
     * Interceptors run in the order added. With regionType 2 that is the host-change interceptor,
     * then XUA headers, then the client_id/XUA query rewrite, then auth. The API base URL is the
     * regionType 1 host only when regionType is 1; any other value, including 0, falls back to the
     * first host string.
     */
    private void initSkynet(final Activity context, final TapConfig tapConfig) {
        TdsHttp.Client.Builder tdsClientBuilder = TdsHttp.newClientBuilder()
                .trustAllCerts(false);

        String host = "https://tds-tapsdk0.intl.tapapis.com";

        // regionType 2: IO
        if (tapConfig.regionType == 2) {
            // `HostManager` is seeded with the default host before `ChangeHostInterceptor` is
            // added. The event listener and host switching exist only for regionType 2.
            HostManager.getInstance().init(host);
            tdsClientBuilder.addEventListener(new HttpEventListener());
            tdsClientBuilder.addInterceptor(new ChangeHostInterceptor());
        }

        tdsClientBuilder
                .addInterceptor(new AddXUAInterceptor(makeCommonHeaders(context)))
                .addInterceptor(new TdsHttp.Interceptor() {
                    @Override
                    public TdsHttp.Response intercept(Chain chain) throws IOException {
                        TdsHttp.Request request = chain.request();
                        Map<String, String> query = new HashMap<>();
                        query.put("client_id", tapConfig.clientId);
                        query.put("XUA", makeCommonHeaders(context).getXUAValue());

                        String url = HttpUtil.buildUrl(request.url(), query);

                        TdsHttp.Request.Builder builder = request.newBuilder();
                        builder.url(url);
                        builder.method(request.method(), request.body);
                        request = builder.build();
                        return chain.proceed(request);
                    }
                })
                .addInterceptor(new AuthInterceptor(new AuthInterceptor.TDSAccountProvider() {
                    @Override
                    public TdsAccount<?> getTdsAccount() {
                        AccessToken token = AccountManager.getInstance().getCurrentToken();
                        if (token != null) {
                            return new TDSPlatformAccount(token.originalJson);
                        }
                        return null;
                    }
                }));

        TdsHttp.Client tdsClient = tdsClientBuilder.build();

        // regionType 1: CN
        String regionHost = tapConfig.regionType == 1 ? "https://tds-tapsdk.cn.tapapis.com" : host;

        // 网络
        TdsApiClient tdsApiClient = new TdsApiClient.Builder()
                .baseUrl(regionHost)
                .tdsClient(tdsClient)
                .build();

        // Other code reaches this client through the "TapSDK" key; `registerNetInterceptor` just
        // below uses the same key.
        Skynet.getInstance().registerTdsClient("TapSDK", tdsApiClient);

        // Called with the failing code, URL and message. The work is posted to the main looper, so
        // the login-error hook and any resulting `onLogout` callback run on the main thread
        // whatever thread reported the error.
        TDSNetInterceptor.registerNetInterceptor("TapSDK", new ErrorHandler() {
            @Override
            public void invoke(int code, String url, final String message) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        IscTapLoginService.handleLoginError(message);
                        // Only errors that `checkAuthError` matches against "access_denied" force
                        // a logout. The listener then receives an `InvalidAccountError` carrying
                        // the server message instead of the plain code-0 `TapError` an explicit
                        // logout gives.
                        TDSNetInterceptor.checkAuthError(message, new TDSNetInterceptor.CheckAuthCallback() {
                            @Override
                            public void onAuthError(String errorMessage) {
                                BootstrapLogger.i("token 失效");
                                logoutReal(new InvalidAccountError(errorMessage));
                            }
                        }, "access_denied");
                    }
                });
            }
        });
    }

    /**
     * Maps each of the four known component names to a manifest meta-data key; any other name
     * returns false without a lookup. `Bundle.getBoolean` yields false when the key is absent. A
     * missing meta-data bundle throws `NullPointerException`, which is caught, logged and reported
     * as false.
     */
    private boolean isComponentLoaded(Activity context, String componentName) {
        String componentKey = "";
        if (componentName.equals(MOMENT_COMPONENT)) {
            componentKey = "com.tapsdk.moment.loader";
        } else if (componentName.equals(FRIENDS_COMPONENT)) {
            componentKey = "com.tapsdk.friends.loader";
        } else if (componentName.equals(TAPDB_COMPONENT)) {
            componentKey = "com.tapsdk.tapdb.loader";
        } else if (componentName.equals(FRIENDS_UI_COMPONENT)) {
            componentKey = "com.tapsdk.friends.ui.loader";
        } else {
            return false;
        }
        try {
            return context.getApplication().getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean(componentKey);
        } catch (Exception e) {
            BootstrapLogger.e("isComponentLoaded getMetaData error:" + e.getClass().getSimpleName());
        }
        return false;
    }

    /**
     * Initialization in order: validation, defaults, login helper, HTTP client, optional
     * components, localization, trackers. A `Preconditions` failure throws before any of that runs
     * and propagates to `init`'s catch, so the init callback gets `onFail`. Component load
     * failures are only logged and do not stop the remaining steps.
     */
    private void initOtherComponent(final Activity context, final TapConfig tapConfig) {
        Preconditions.checkNotNull(tapConfig, "TapConfig cannot be null");
        Preconditions.checkNotNull(context.getApplicationContext(), "context cannot be null");
        Preconditions.checkStringNotEmpty(tapConfig.clientId, "TapConfig clientId field cannot be empty");
        Preconditions.checkStringNotEmpty(tapConfig.clientSecret, "TapConfig clientSecret field cannot be empty");

        // A missing channel or game version is only logged, not rejected. A null `tapDBConfig` is
        // replaced with a default one so the later `tapDBConfig.isEnable()` call cannot hit null.
        // This mutates the caller's `TapConfig`.
        if (tapConfig.tapDBConfig != null) {
            if (TextUtils.isEmpty(tapConfig.tapDBConfig.getChannel())) {
                BootstrapLogger.e("TapConfig channel is empty");
            }
            if (TextUtils.isEmpty(tapConfig.tapDBConfig.getGameVersion())) {
                BootstrapLogger.e("TapConfig gameVersion is emtpy");
            }
        } else {
            tapConfig.tapDBConfig = new TapDBConfig();
        }

        GUIDHelper.INSTANCE.init(context.getApplicationContext());
        LoginSdkConfig config = new LoginSdkConfig();
        // `LoginSdkConfig` keeps its default region unless regionType is 2.
        if (tapConfig.regionType == 2) {
            config.regionType = RegionType.IO;
        }
        TapLoginHelper.init(context.getApplicationContext(), tapConfig.clientId, config);

        //初始化Skynet请求
        initSkynet(context, tapConfig);

        // 动态组件
        if (isComponentLoaded(context, MOMENT_COMPONENT)) {
            try {
                IscServiceManager.register(Class.forName("com.tapsdk.moment.IscTapMomentService"));
                // The moment service receives the context, the client id and a boolean that is
                // true only for regionType 1.
                IscServiceManager.service("TapMoment").method("init").call(context, tapConfig.clientId, tapConfig.regionType == 1);
                BootstrapLogger.i("moment component loaded");
            } catch (ClassNotFoundException | IscException e) {
                BootstrapLogger.e("moment component load fail:" + e.getClass().getSimpleName());
            }
        }
        // 好友关系链
        if (isComponentLoaded(context, FRIENDS_COMPONENT)) {
            try {
                IscServiceManager.register(Class.forName("com.tapsdk.friends.IscTapFriendsService"));
                // The friends service receives a provider rather than a token. Each
                // `getAccessToken` or `getUserInfo` call reads the current account through this
                // class, so later logins and logouts stay visible to it.
                IscServiceManager.service("TapFriends").method("init").call(context.getApplication(), tapConfig, new TapAccountProvider() {
                    @Override
                    public AccessToken getAccessToken() {
                        return getCurrentToken();
                    }

                    @Override
                    public Observable<Map<String, String>> getUserInfo() {
                        return AccountManager.getInstance().getCurrentUserInfo();
                    }
                });
                BootstrapLogger.i("friends component loaded");

            } catch (ClassNotFoundException | IscException e) {
                BootstrapLogger.i("friends component load fail:" + e.getClass().getSimpleName());
            }
            // Checked only inside the friends block: the UI flag alone, without the friends flag,
            // never loads the UI service.
            if (isComponentLoaded(context, FRIENDS_UI_COMPONENT)) {
                try {
                    IscServiceManager.register(Class.forName("com.tapsdk.friends.ui.IscTapFriendsUIService"));
                    IscServiceManager.service("TapFriendsUI").method("init").call(new TapAccountProvider() {
                        @Override
                        public AccessToken getAccessToken() {
                            return getCurrentToken();
                        }

                        @Override
                        public Observable<Map<String, String>> getUserInfo() {
                            return AccountManager.getInstance().getCurrentUserInfo();
                        }
                    });
                    BootstrapLogger.i("friends ui component loaded");
                } catch (ClassNotFoundException | IscException e) {
                    BootstrapLogger.i("friends ui component load fail:" + e.getClass().getSimpleName());
                }
            }
        }
        // tapDB组件
        if (isComponentLoaded(context, TAPDB_COMPONENT) && tapConfig.tapDBConfig.isEnable()) {
            try {
                IscServiceManager.register(Class.forName("com.tds.tapdb.IscTapDBService"));
                // Null channel and game version become empty strings before the config is handed
                // to the TapDB service. Values that were merely empty were already logged above
                // and pass through unchanged.
                if (tapConfig.tapDBConfig.getChannel() == null) {
                    tapConfig.tapDBConfig.setChannel("");
                }
                if (tapConfig.tapDBConfig.getGameVersion() == null) {
                    tapConfig.tapDBConfig.setGameVersion("");
                }
                IscServiceManager.service("TapDB").method("init").call(context, tapConfig);
                BootstrapLogger.i("tapdb component loaded");
            } catch (ClassNotFoundException | IscException e) {
                BootstrapLogger.i("tapdb component load fail:" + e.getClass().getSimpleName());
            }
        }

        // 对主SDK配置本地化功能
        LocalizeManager.configSDKLocalize("TapSDK",
                context,
                "bootstrap_lang.json",
                tapConfig.regionType == 1);

        // Runs last, after every component has been attempted.
        initTrackerManager(context, tapConfig);
    }

    /**
     * `SP` is initialized first if no earlier code did it. Tracker type 3 is registered only for
     * regionType 2. Tracker type 0 is always registered, with the domestic endpoint for regionType
     * 1 and the IO endpoint otherwise. Any exception here is caught and logged, so a tracker
     * failure never fails `init`.
     */
    private void initTrackerManager(Activity context, TapConfig tapConfig) {

        if (!SP.inited()) {
            SP.initialize(context);
        }

        try {
            //网络请求统计
            if (tapConfig.regionType == 2) {

                BootstrapLogger.i("begin init networkTrackerManager");

                TdsTrackerManager.registerTracker(new TdsTrackerConfig.Builder()
                        .withTrackerType(3)
                        .withAccessKeyId(tapConfig.clientId)
                        .withAccessKeySecret(tapConfig.clientSecret)
                        .withEndPoint(TRACKER_ENDPOINT_IO)
                        .withProjectName("tds")
                        .withLogStore("sdk-network")
                        .withSdkVersion(20106001)
                        .withSdkVersionName("2.1.6")
                        .build(context.getApplicationContext()));
            }

            //业务事件统计
            BootstrapLogger.i("begin init userEventTrackerManager");

            TdsTrackerManager.registerTracker(new TdsTrackerConfig.Builder()
                    .withTrackerType(0)
                    .withAccessKeyId(tapConfig.clientId)
                    .withAccessKeySecret(tapConfig.clientSecret)
                    .withEndPoint(tapConfig.regionType == 1 ? TRACKER_ENDPOINT_DOMESTIC : TRACKER_ENDPOINT_IO)
                    .withProjectName("tds")
                    .withLogStore("sdk-user-event")
                    .withSdkVersion(20106001)
                    .withSdkVersionName("2.1.6")
                    .build(context.getApplicationContext()));
            BootstrapLogger.i("initTrackerManager completed");

        } catch (Exception e) {
            BootstrapLogger.e("initTrackerManager:" + e.getMessage());
        }
    }

    /**
     * Initializes the GUID helper before building XUA params, then returns the common XUA params
     * for the "TapSDK" name with version code 20106001 and name "2.1.6". It is called both once
     * per client build and on every request in the query interceptor.
     */
    private static XUAParams makeCommonHeaders(Activity context) {
        //初始化GUID
        GUIDHelper.INSTANCE.init(context);
        return XUAParams.getCommonXUAParams("TapSDK", 20106001, "2.1.6");
    }

    /**
     * Passes no callback, so a failed init gives no signal except `isInitialized()` staying false.
     */
    @Override
    public void init(Activity context, TapConfig tapConfig) {
        init(context, tapConfig, null);
    }

    /**
     * Subscribes to every `RxBus` event and forwards the four authorization event types to
     * `LoginTrackerHelper`. Other event types are ignored. The error handler does nothing, so an
     * error in the stream is dropped silently.
     */
    private void initTrackerListener() {
        RxBus.getInstance().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof AuthorizationOpenEvent) {
                    LoginTrackerHelper.authorizationOpen((AuthorizationOpenEvent) event);
                } else if (event instanceof AuthorizationBackEvent) {
                    LoginTrackerHelper.authorizationBack((AuthorizationBackEvent) event);
                } else if (event instanceof AuthorizationTokenEvent) {
                    LoginTrackerHelper.authorizationToken();
                } else if (event instanceof AuthorizationProfileEvent) {
                    LoginTrackerHelper.authorizationProfile();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        });
    }

    /**
     * Handles `AccountManager` status actions on the main thread. For a `TapLoginAction` with code
     * 0, it calls `loginSuccess` only when `notifyGame` is set, resets the friends connection,
     * asks friends to handle unresolved events and records the tracker. Any other code always
     * calls `loginFail`, regardless of `notifyGame`. A `TapLogoutAction` forwards its error to the
     * user-status listener and closes the friends connection.
     */
    private void initAccountListener(final Activity context, final TapConfig tapConfig) {
        AccountManager.getInstance().getUserLoginStatusChangedObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Action<AccessToken>>() {
            @Override
            public void call(Action<AccessToken> action) {
                BootstrapLogger.i("account status changed:" + action);
                if (action instanceof TapLoginAction) {
                    TapLoginAction loginAction = (TapLoginAction) action;
                    if (loginAction.code == 0) {
                        if (loginResultListener != null && loginAction.notifyGame) {
                            BootstrapLogger.i("login success");
                            loginResultListener.loginSuccess(loginAction.data);
                        }
                        //重置好友长连接
                        if (isComponentLoaded(context, FRIENDS_COMPONENT)) {
                            try {
                                IscServiceManager.service("TapFriends").method("resetPersistentConnection").call(tapConfig, action.data);
                                BootstrapLogger.i("friends persistent connection start");
                            } catch (IscException e) {
                                BootstrapLogger.e("friend persistent connection failed:" + e.getClass().getSimpleName());
                            }
                        }

                        //处理未读消息
                        try {
                            // Not gated by `isComponentLoaded`. When no friends service is
                            // registered, the resulting `IscException` is caught and only logged.
                            IscServiceManager.service("TapFriends").method("handleUnResolvedEvent").call();
                            BootstrapLogger.i("friends send handleUnResolvedMessage start");
                        } catch (IscException e) {
                            BootstrapLogger.e("friends send handleUnResolvedMessage failed:" + e.getClass().getSimpleName());
                        }
                        // Tracker choice follows `notifyGame`. When it is true, only
                        // `tdsLoginSuccess(false)` is recorded. When it is false,
                        // `authorizationStart` is recorded first, then `tdsLoginSuccess(true)`.
                        if (loginAction.notifyGame) {
                            LoginTrackerHelper.tdsLoginSuccess(false);
                        } else {
                            LoginTrackerHelper.authorizationStart();
                            LoginTrackerHelper.tdsLoginSuccess(true);
                        }

                    } else {
                        LoginTrackerHelper.tdsLoginFail(loginAction.message);
                        if (loginResultListener != null) {
                            loginResultListener.loginFail(new TapLoginFailError(loginAction.message));

                        }
                    }

                    // Runs after both success and failure, but only when the game is notified and
                    // regionType is 2.
                    if (loginAction.notifyGame && tapConfig.regionType == 2) {
                        CheckNetworkManager.getInstance().checkNetwork();
                    }
                } else if (action instanceof TapLogoutAction) {
                    TapLogoutAction logoutAction = (TapLogoutAction) action;
                    if (userStatusChangeListener != null) {
                        userStatusChangeListener.onLogout(logoutAction.tapError);
                    }
                    BootstrapLogger.i("logout");
                    try {
                        IscServiceManager.service("TapFriends").method("closePersistentConnection").call();
                    } catch (IscException e) {
                        BootstrapLogger.e("friend closePersistentConnection failed:" + e.getClass().getSimpleName());
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                BootstrapLogger.e("initAccountListener:" + throwable.getClass().getSimpleName());
            }
        });
    }

    /**
     * Order matters here. A second call fails with ReInitError before anything is subscribed, and
     * a retry after a failed init subscribes nothing again, so listeners are never doubled. The
     * account listener is attached before AccountManager.init so it sees every status change.
     * initialized turns true only after every component step has returned, and refreshToken runs
     * only after the success callback.
     */
    private void init(final Activity context,
                      final TapConfig tapConfig,
                      final Callback<TapSdkInitResult> callback) {
        // `ReInitError` and every exception from the component steps land in the catch below. The
        // callback then receives a `TapError` with code 36866 whose detail is the exception
        // message.
        try {
            if (initialized) {
                throw new ReInitError();
            }
            if (!listenersSubscribed) {
                initAccountListener(context, tapConfig);
                initTrackerListener();
                listenersSubscribed = true;
            }

            AccountManager.getInstance().init(context);
            // 初始化其他多个组件
            initOtherComponent(context, tapConfig);
            initialized = true;

            if (callback != null) {
                callback.onSuccess(new TapSdkInitResult());
            }
            AccountManager.getInstance().refreshToken();
        } catch (Exception e) {
            if (callback != null) {
                callback.onFail(new TapError(36866, "TapSdk not initialized yet", e.getMessage()));
            }
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void registerLoginResultListener(TapLoginResultListener resultListener) {
        this.loginResultListener = resultListener;
    }

    /**
     * Cold gate: the flag is read when a subscriber attaches, not when this method is called. It
     * emits one placeholder `Object` and completes when initialized, otherwise it fails with
     * `UnInitializedError`. Callers chain their real request through `flatMap`, so the request
     * never starts before init.
     */
    private Observable<Object> checkInitialized() {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                if (initialized) {
                    subscriber.onNext(new Object());
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new UnInitializedError());
                }
            }
        });
    }

    /**
     * When not initialized, sign-in is not started; a registered listener gets
     * UnInitializedError.
     */
    @Override
    public void loginByTapTap(Activity context, String... permissions) {
        if (!initialized) {
            if (loginResultListener != null) {
                loginResultListener.loginFail(new UnInitializedError());
            }
            return;
        }

        // Permissions are only recorded in the event description through `Arrays.toString`. For
        // example, permissions "a" and "b" become "[a, b]", none becomes "[]", and a null array
        // becomes "null".
        Map<String, String> eventDescription = new HashMap<String, String>();
        eventDescription.put("permissions", Arrays.toString(permissions));

        // Success here only hands the token to `AccountManager.login`. The game's `loginSuccess`
        // or `loginFail` arrives later through the account listener. Authorization failure and
        // cancel are reported to the listener directly from this callback.
        new AuthorizationTask(context).signIn(0, new AuthorizationCallback() {
            @Override
            public void signInStart() {
                LoginTrackerHelper.authorizationStart();
            }

            @Override
            public void signInSuccess(int who, ThirdPartyToken token) {
                BootstrapLogger.i("authorization success {type:" + who + "}");
                LoginTrackerHelper.authorizationSuccess();
                LoginTrackerHelper.tdsLoginStart();
                AccountManager.getInstance().login(token);
            }

            @Override
            public void signInFailed(int who, String message) {
                BootstrapLogger.i("signInFailed:{type:" + who + ",error message:" + message + "}");
                LoginTrackerHelper.authorizationFail(message);
                if (loginResultListener != null) {
                    loginResultListener.loginFail(new TapAuthorizationFailError(message));
                }

            }

            @Override
            public void signInCancel(int who) {
                BootstrapLogger.i("signInCancel:{type:" + who + "}");
                LoginTrackerHelper.authorizationCancel();
                if (loginResultListener != null) {
                    loginResultListener.loginCancel();
                }
            }
        }, eventDescription);
    }


    @Override
    public void registerUserStatusChangeListener(TapUserStatusChangedListener listener) {
        this.userStatusChangeListener = listener;
    }

    /**
     * The gate, then `coreService.getUserInfo`, subscribed on io and delivered on the main thread.
     * Any error, including `UnInitializedError`, becomes `TapError` code 1 with the throwable's
     * message. Only a `ServerException` also supplies its `message` field as detail; otherwise the
     * detail is "". The callback must be non-null.
     */
    @Override
    public void getUserInfo(final Callback<TapUser> callback) {
        checkInitialized().flatMap(new Func1<Object, Observable<TapUser>>() {
            @Override
            public Observable<TapUser> call(Object obj) {
                return coreService.getUserInfo();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TapUser>() {
                    @Override
                    public void onError(Throwable e) {
                        String message = "";
                        if (e instanceof ServerException) {
                            message = ((ServerException) e).message;
                        }
                        callback.onFail(new TapError(1,
                                e.getMessage(),
                                message));
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(TapUser tapUser) {
                        callback.onSuccess(tapUser);
                    }
                });
    }

    @Override
    public void getUserDetailInfo(final Callback<TapUserDetails> callback) {
        // Same gate, scheduling and error mapping as `getUserInfo`, but fetches the detailed
        // profile from `coreService`.
        checkInitialized().flatMap(new Func1<Object, Observable<TapUserDetails>>() {
            @Override
            public Observable<TapUserDetails> call(Object obj) {
                return coreService.getUserDetailInfo();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TapUserDetails>() {
                    @Override
                    public void onError(Throwable e) {
                        String message = "";
                        if (e instanceof ServerException) {
                            message = ((ServerException) e).message;
                        }
                        callback.onFail(new TapError(1,
                                e.getMessage(),
                                message));
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(TapUserDetails tapUserDetails) {
                        callback.onSuccess(tapUserDetails);
                    }
                });
    }

    /**
     * Passes no error, so the status listener receives `TapError(0, "", "")`.
     */
    @Override
    public void logout() {
        logoutReal(null);
    }

    /**
     * Clears the account first, then tells the friends service. Any friends failure is caught and
     * logged, so the status listener is still notified. A non-null error is passed through
     * unchanged; null is replaced by a code-0 `TapError` with empty strings.
     */
    private void logoutReal(TapError tapError) {
        AccountManager.getInstance().logout();
        try {
            // 退出之后通知好友关系链组件 onLogout
            IscServiceManager.service("TapFriends").method("onLogout").call();
        } catch (Exception e) {
            BootstrapLogger.e("tapfriends logout error" + e.getMessage());
        }

        if (userStatusChangeListener != null) {
            if (tapError != null) {
                userStatusChangeListener.onLogout(tapError);
            } else {
                userStatusChangeListener.onLogout(new TapError(0, "", ""));
            }
        }
    }

    /**
     * Also feeds the `TapAccountProvider` instances handed to the friends services, so they always
     * read `AccountManager`'s current token.
     */
    @Override
    public AccessToken getCurrentToken() {
        return AccountManager.getInstance().getCurrentToken();
    }

    /**
     * Before init, it only logs and returns. Otherwise it shows the dialog through the framework
     * `FragmentManager` under the "UserCenter" tag.
     */
    @Override
    public void openUserCenter(Activity context) {
        if (!initialized) {
            BootstrapLogger.e("not initialized");
            return;
        }
        UserCenterDialogFragment.newInstance().show(context.getFragmentManager(), "UserCenter");
    }

    /**
     * Not gated by `initialized`; the type value is passed to `LocalizeManager` unchanged.
     */
    @Override
    public void setPreferLang(int type) {
        LocalizeManager.changeGameSelectedLanguage(type);
    }

    /**
     * Not gated by `initialized`. It looks up the "TapLogin" service through `IscServiceManager`
     * and subscribes to the `Observable` it returns, on io with delivery on the main thread. An
     * async error uses `ServerError.serverCode` when available, otherwise 80000. A synchronous
     * exception during lookup or the call lands in the catch and reports 80000 with the exception
     * message.
     */
    @Override
    public void getTestQualification(final Callback<Boolean> callback) {
        try {
            Observable<Boolean> result = (Observable<Boolean>) IscServiceManager.service("TapLogin").method("getTestQualification").call();

            result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean qualified) {
                    callback.onSuccess(qualified);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    int tapErrorCode = 80000;
                    if (throwable instanceof ServerError) {
                        tapErrorCode = ((ServerError) throwable).serverCode;
                    }
                    callback.onFail(new TapError(tapErrorCode, "getTestQualification fail", throwable.getMessage()));
                }
            });
        } catch (Exception e) {
            BootstrapLogger.e("getTestQualification unexpected situation happened");
            callback.onFail(new TapError(80000, e.getMessage(), "unexpected error situation happened"));
        }

    }
}
