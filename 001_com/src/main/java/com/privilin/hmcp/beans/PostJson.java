/*
 * The body VolleyManager posts as JSON: the action header, and client, device and data strings.
 */
package com.privilin.hmcp.beans;

public class PostJson {
    public ActionInfo action;
    public String client;
    public String device;
    public String data;
}
