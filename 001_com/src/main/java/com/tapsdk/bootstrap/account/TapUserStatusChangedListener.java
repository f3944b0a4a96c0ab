/*
 * Told when the session ends, with the TapError given as the cause.
 */
package com.tapsdk.bootstrap.account;

import com.tapsdk.bootstrap.exceptions.TapError;

public interface TapUserStatusChangedListener {

    void onLogout(TapError error);
}
