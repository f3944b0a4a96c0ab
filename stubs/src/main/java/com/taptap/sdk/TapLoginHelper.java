// Plain stand-in for the sign-in service's SDK (com.taptap.sdk). On a device, sign-in goes through the sign-in app
// or its web page; here the authorization page is not shown: account is the account signed in to the sign-in app
// and userCancels is what its user does on the page. The sign-in server is the login API server stand-in
// (stubs' LoginApiServer), found through the setting TdsApiClient.HOST_PROPERTY; the SDK keeps the token it gives.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.tracker.event.AuthorizationBackEvent;
import com.taptap.sdk.tracker.event.AuthorizationOpenEvent;
import com.taptap.sdk.tracker.event.AuthorizationTokenEvent;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.net.TdsApiClient;
import com.tds.common.reactor.RxBus;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TapLoginHelper {

    public static volatile String account = "player";
    public static volatile boolean userCancels;

    static volatile String clientId;
    static volatile String loginToken;
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build();

    public interface TapLoginResultCallback {
        void onLoginSuccess(String token);

        void onLoginCancel();

        void onLoginError(String message);
    }

    public static void init(Context context, String clientId, LoginSdkConfig config) {
        TapLoginHelper.clientId = clientId;
        IscServiceManager.register(IscTapLoginService.class);
    }

    public static void startTapLogin(Activity activity, final TapLoginResultCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        RxBus.getInstance().post(new AuthorizationOpenEvent());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                if (!userCancels) {
                    try {
                        JSONObject answer = call(new Request.Builder().url(host() + "/oauth2/v1/authorize")
                                .post(new FormBody.Builder().add("client_id", String.valueOf(clientId))
                                        .add("account", String.valueOf(account)).build()));
                        loginToken = answer.getString("token");
                        RxBus.getInstance().post(new AuthorizationTokenEvent());
                    } catch (Exception e) {
                        error = e.getMessage();
                    }
                }
                RxBus.getInstance().post(new AuthorizationBackEvent());
                final String message = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (userCancels) {
                            callback.onLoginCancel();
                        } else if (message != null) {
                            callback.onLoginError(message);
                        } else {
                            callback.onLoginSuccess(loginToken);
                        }
                    }
                });
            }
        }).start();
    }

    static String host() throws IOException {
        String host = System.getProperty(TdsApiClient.HOST_PROPERTY);
        if (host == null) {
            throw new IOException("no sign-in server set in " + TdsApiClient.HOST_PROPERTY);
        }
        return host;
    }

    /** Answers the server's JSON; a refusal becomes a ServerError with the HTTP code and the server's error. */
    static JSONObject call(Request.Builder request) throws Exception {
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            JSONObject body = new JSONObject(response.body().string());
            if (!response.isSuccessful()) {
                throw new com.taptap.sdk.exceptions.ServerError(response.code(), body.optString("error"));
            }
            return body;
        }
    }
}
