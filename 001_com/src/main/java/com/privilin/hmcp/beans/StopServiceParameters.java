/*
 * Request data naming the cloud id, the envType and an archiveMinSeconds count.
 */
package com.privilin.hmcp.beans;

public class StopServiceParameters implements IParameter {
    public String cloudId;
    public String envType;
    public int archiveMinSeconds;
}
