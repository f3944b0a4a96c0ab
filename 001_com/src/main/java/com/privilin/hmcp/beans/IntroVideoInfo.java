/*
 * One intro animation from ConfigureResult's introAnimationInfo: its url, version and name, which
 * are public and also readable through getters.
 */
package com.privilin.hmcp.beans;

public class IntroVideoInfo {
    public String url;
    public String version;
    public String name;

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }
}
