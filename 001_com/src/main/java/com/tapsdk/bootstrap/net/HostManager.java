package com.tapsdk.bootstrap.net;

import com.tds.common.net.TdsApiClient;

/**
 * The SDK API host that every request of the IO region goes to. The setting TdsApiClient.HOST_PROPERTY
 * (e.g. -Dtapsdk.api.host=http://127.0.0.1:8080) takes the place of the host init is given.
 */
public class HostManager {

    private static final HostManager INSTANCE = new HostManager();

    private volatile String host;

    public static HostManager getInstance() {
        return INSTANCE;
    }

    public void init(String host) {
        this.host = System.getProperty(TdsApiClient.HOST_PROPERTY, host);
    }

    public String getHost() {
        return host;
    }
}
