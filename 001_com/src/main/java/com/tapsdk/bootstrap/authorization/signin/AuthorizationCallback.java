/*
 * Reports a sign-in's progress; each outcome echoes the type the caller passed to signIn.
 */
package com.tapsdk.bootstrap.authorization.signin;

import com.tapsdk.bootstrap.entities.ThirdPartyToken;

public interface AuthorizationCallback {

    void signInStart();

    void signInSuccess(int who, ThirdPartyToken token);

    void signInFailed(int who, String message);

    void signInCancel(int who);
}
