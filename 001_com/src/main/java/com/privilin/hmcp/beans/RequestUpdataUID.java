/*
 * Request data with the play time, the user, a numeric cloud id, a tip, protoData and sdkType.
 */
package com.privilin.hmcp.beans;

public class RequestUpdataUID implements IParameter {
    public long playingTime;
    public UserInfo2 userInfo;
    public long cloudId;
    public String tip;
    public String protoData;
    public int sdkType;
}
