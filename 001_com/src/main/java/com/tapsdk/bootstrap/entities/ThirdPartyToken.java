package com.tapsdk.bootstrap.entities;

/** The sign-in service's token, exchanged with the SDK API server for a session. */
public class ThirdPartyToken {

    public final String token;

    public ThirdPartyToken(String token) {
        this.token = token;
    }
}
