/*
 * An answer giving a numeric deviceId, a countly url and app key, and the server's timestamp.
 */
package com.privilin.hmcp.beans;

public class DeviceIdResult extends BaseResult {
    public long deviceId;
    public String countlyUrl;
    public String countlyAppKey;
    public long serverTimestamp;
}
