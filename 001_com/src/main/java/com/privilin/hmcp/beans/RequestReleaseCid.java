/*
 * Request data naming a numeric cid, its cToken, the package, the user, the channel and the
 * envType.
 */
package com.privilin.hmcp.beans;

public class RequestReleaseCid implements IParameter {
    public long cid;
    public String cToken;
    public String pkgName;
    public UserInfo2 userInfo;
    public String appChannel;
    public String envType;
}
