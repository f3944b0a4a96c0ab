/*
 * Describes the action a request carries; PostJson sends it as its action field.
 */
package com.privilin.hmcp.beans;

public class ActionInfo {
    public String protocolVersion;
    public String transactionId;
    public int actionId;
    public String deviceId;
    public int sdkType;
    public String clientTransId;
    public String randomKey;
}
