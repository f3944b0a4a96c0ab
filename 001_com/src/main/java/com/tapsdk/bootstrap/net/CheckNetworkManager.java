package com.tapsdk.bootstrap.net;

import com.tapsdk.bootstrap.utils.BootstrapLogger;
import com.tds.common.net.Skynet;

/** Probes the SDK API host off the main thread; the call is recorded by the network tracker. */
public class CheckNetworkManager {

    public static final String PING = "/api/v1/ping";
    private static final CheckNetworkManager INSTANCE = new CheckNetworkManager();

    public static CheckNetworkManager getInstance() {
        return INSTANCE;
    }

    public void checkNetwork() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Skynet.getInstance().getTdsClient("TapSDK").get(PING);
                } catch (Exception e) {
                    BootstrapLogger.e("checkNetwork failed:" + e.getMessage());
                }
            }
        }).start();
    }
}
