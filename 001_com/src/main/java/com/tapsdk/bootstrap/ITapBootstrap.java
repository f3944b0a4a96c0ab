/*
 * Declares the SDK's entry points for the game: setup with a TapConfig, sign-in started from an
 * Activity, user queries answered through a Callback, and session control through logout, the
 * current token, the user center and language.
 */
package com.tapsdk.bootstrap;

import android.app.Activity;

import com.tapsdk.bootstrap.account.TapLoginResultListener;
import com.tapsdk.bootstrap.account.TapUserStatusChangedListener;
import com.tapsdk.bootstrap.account.entities.TapUser;
import com.tapsdk.bootstrap.account.entities.TapUserDetails;
import com.tds.common.entities.AccessToken;
import com.tds.common.entities.TapConfig;

public interface ITapBootstrap {

    void init(Activity context, TapConfig tapConfig);

    boolean isInitialized();

    /**
     * loginByTapTap returns nothing and takes no callback, so its outcome reaches only the
     * listener registered here.
     */
    void registerLoginResultListener(TapLoginResultListener resultListener);

    void loginByTapTap(Activity context, String... permissions);

    void registerUserStatusChangeListener(TapUserStatusChangedListener listener);

    void getUserInfo(Callback<TapUser> callback);

    void getUserDetailInfo(Callback<TapUserDetails> callback);

    void logout();

    AccessToken getCurrentToken();

    void openUserCenter(Activity context);

    void setPreferLang(int type);

    void getTestQualification(Callback<Boolean> callback);
}
