/*
 * Request data naming a channel, an envType, a package and a user, as UserInfo2.
 */
package com.privilin.hmcp.beans;

public class RequestSaveGame implements IParameter {
    public String appChannel;
    public String envType;
    public String pkgName;
    public UserInfo2 userInfo;
}
