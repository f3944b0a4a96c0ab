/*
 * Common answer fields that every result class here extends; toString renders the object as
 * fastjson JSON text.
 */
package com.privilin.hmcp.beans;

import com.alibaba.fastjson.JSON;

public class BaseResult {
    public int code;
    public String msg;
    public String errorCode;
    public String errorMsg;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
