/*
 * Adds a numeric id to the profile; construction throws if id is missing or not numeric.
 */
package com.tapsdk.bootstrap.account.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class TapUserDetails extends TapUser {

    public final long id;

    public TapUserDetails(JSONObject json) throws JSONException {
        super(json);
        id = json.getLong("id");
    }
}
