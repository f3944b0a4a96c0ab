/*
 * The user's id, token, level and type, in the form IHmcpRequest.setUserInfo takes.
 */
package com.privilin.hmcp.beans;

public class UserInfo {
    public String userId;
    public String userToken;
    public int userLevel;
    public int userType;
}
