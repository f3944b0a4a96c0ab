package com.tapsdk.bootstrap.account.model;

import com.tapsdk.bootstrap.model.Action;
import com.tds.common.entities.AccessToken;

/** code 0 is a login with data as the token; notifyGame is false for a restored or refreshed session. */
public class TapLoginAction extends Action<AccessToken> {

    public int code;
    public String message;
    public boolean notifyGame;

    public TapLoginAction(int code, String message, AccessToken data, boolean notifyGame) {
        super(data);
        this.code = code;
        this.message = message;
        this.notifyGame = notifyGame;
    }
}
