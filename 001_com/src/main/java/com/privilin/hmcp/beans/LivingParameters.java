/*
 * Request data naming a livingId, a string cid and a push-stream url.
 */
package com.privilin.hmcp.beans;

public class LivingParameters implements IParameter {
    public String livingId;
    public String cid;
    public String pushStreamUrl;
}
