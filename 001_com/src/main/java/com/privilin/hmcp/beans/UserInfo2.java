/*
 * Has the same four fields as UserInfo but adds a fastjson toString; every request bean here that
 * carries a user uses this form.
 */
package com.privilin.hmcp.beans;

import com.alibaba.fastjson.JSON;

public class UserInfo2 {
    public String userId;
    public String userToken;
    public int userLevel;
    public int userType;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
