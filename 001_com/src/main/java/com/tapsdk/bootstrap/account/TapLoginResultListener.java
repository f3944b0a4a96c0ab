/*
 * Receives a sign-in's outcome: the session token, a TapError, or the user's cancellation.
 */
package com.tapsdk.bootstrap.account;

import com.tapsdk.bootstrap.exceptions.TapError;
import com.tds.common.entities.AccessToken;

public interface TapLoginResultListener {

    void loginSuccess(AccessToken accessToken);

    void loginFail(TapError error);

    void loginCancel();
}
