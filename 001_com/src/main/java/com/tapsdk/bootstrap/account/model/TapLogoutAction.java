/*
 * Announces an ended session: data is always null, and tapError gives the cause, such as a refused
 * refresh.
 */
package com.tapsdk.bootstrap.account.model;

import com.tapsdk.bootstrap.exceptions.TapError;
import com.tapsdk.bootstrap.model.Action;
import com.tds.common.entities.AccessToken;

public class TapLogoutAction extends Action<AccessToken> {

    public TapError tapError;

    public TapLogoutAction(TapError tapError) {
        super(null);
        this.tapError = tapError;
    }
}
