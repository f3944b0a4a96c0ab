/*
 * Request data with an envType and the user, as UserInfo2.
 */
package com.privilin.hmcp.beans;

public class RequestCheckPlayingGame implements IParameter {
    public String envType;
    public UserInfo2 userInfo;
}
