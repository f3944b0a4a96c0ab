package com.privilin.hmcp.utils.ping;

/** Holds the ping settings from the server's meta values and the cid the pings are made for. */
public class PingManager {

    private static final PingManager INSTANCE = new PingManager();
    private PingPara mPingPara = new PingPara();
    private String mCloudId;

    public static PingManager getInstance() {
        return INSTANCE;
    }

    public void setPingPara(PingPara pingPara) {
        mPingPara = pingPara;
    }

    public void setCloudId(String cloudId) {
        mCloudId = cloudId;
    }
}
