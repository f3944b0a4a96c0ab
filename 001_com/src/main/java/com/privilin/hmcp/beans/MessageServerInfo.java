/*
 * The socket url of the message server, as carried by ContronResult and GetCloudServiceResult2.
 */
package com.privilin.hmcp.beans;

public class MessageServerInfo {
    public String socketUrl;
}
