// Stand-in for the common library's entities (com.tds.common.entities): the session token of the SDK API server,
// a MAC token (kid, mac_key) kept with the JSON it came in.
package com.tds.common.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken {

    public final String kid;
    public final String macKey;
    public final String originalJson;

    public AccessToken(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        kid = object.getString("kid");
        macKey = object.getString("mac_key");
        originalJson = json;
    }
}
