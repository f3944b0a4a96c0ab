/*
 * Has no fields of its own; toString renders it with fastjson, so a plain instance gives an empty
 * JSON object.
 */
package com.privilin.hmcp.beans;

import com.alibaba.fastjson.JSON;

public class IntentExtraData {
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
