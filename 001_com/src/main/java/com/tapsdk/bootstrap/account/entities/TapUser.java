/*
 * Holds a user's public profile read from a JSON object. Each of the four string fields is
 * required, and a missing one makes construction throw JSONException.
 */
package com.tapsdk.bootstrap.account.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class TapUser {

    public final String openid;
    public final String unionid;
    public final String name;
    public final String avatar;

    public TapUser(JSONObject json) throws JSONException {
        openid = json.getString("openid");
        unionid = json.getString("unionid");
        name = json.getString("name");
        avatar = json.getString("avatar");
    }
}
