/*
 * Request data for the configure call: access key id, package, channel, envType and the accepted
 * streaming types.
 */
package com.privilin.hmcp.beans;

import java.util.List;

public class RequestConfigure implements IParameter {
    public String accessKeyId;
    public String packageName;
    public String appChannel;
    public String envType;
    public List<String> streamingTypes;
}
