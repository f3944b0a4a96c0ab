/*
 * Starts the sign-in service and turns its success, cancel and error callbacks into
 * AuthorizationCallback calls. Each call is tagged with the caller's type, and a success token is
 * wrapped in a ThirdPartyToken.
 */
package com.tapsdk.bootstrap.authorization;

import android.app.Activity;

import com.tapsdk.bootstrap.authorization.signin.AuthorizationCallback;
import com.tapsdk.bootstrap.entities.ThirdPartyToken;
import com.tapsdk.bootstrap.utils.BootstrapLogger;
import com.taptap.sdk.TapLoginHelper;

import java.util.Map;

/** Starts sign-in with the sign-in service and reports its outcome, on the main thread, to the callback. */
public class AuthorizationTask {

    private final Activity activity;

    public AuthorizationTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * type does not choose how sign-in happens; it is only echoed back in each callback, and
     * eventDescription is only logged.
     */
    public void signIn(final int type, final AuthorizationCallback callback, Map<String, String> eventDescription) {
        BootstrapLogger.i("signIn " + eventDescription);
        // signInStart fires on the caller's thread before the sign-in service is launched.
        callback.signInStart();
        TapLoginHelper.startTapLogin(activity, new TapLoginHelper.TapLoginResultCallback() {
            @Override
            public void onLoginSuccess(String token) {
                callback.signInSuccess(type, new ThirdPartyToken(token));
            }

            @Override
            public void onLoginCancel() {
                callback.signInCancel(type);
            }

            @Override
            public void onLoginError(String message) {
                callback.signInFailed(type, message);
            }
        });
    }
}
