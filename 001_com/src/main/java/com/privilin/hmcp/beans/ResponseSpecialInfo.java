/*
 * An answer giving a url, an ip and a minimum speed, with the speed held as a string.
 */
package com.privilin.hmcp.beans;

public class ResponseSpecialInfo extends BaseResult {
    public String url;
    public String ip;
    public String minimumSpeed;
}
