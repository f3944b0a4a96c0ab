/*
 * Builds a JSONObject from a map, a null map giving an empty object; an entry that put refuses,
 * such as a NaN or infinite double, is logged and skipped.
 */
package com.privilin.hmcp.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class JsonUtil {

    public static JSONObject getJsonObj(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        if (map == null) {
            return jsonObject;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                LogUtils.e("JsonUtil", e.toString());
            }
        }
        return jsonObject;
    }
}
