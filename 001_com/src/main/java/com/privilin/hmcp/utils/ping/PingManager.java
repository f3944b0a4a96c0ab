package com.privilin.hmcp.utils.ping;

/** Takes the ping settings from the server's meta values and the cid the pings are made for; nothing in this part pings, so none is kept. */
public class PingManager {

    private static final PingManager INSTANCE = new PingManager();

    public static PingManager getInstance() {
        return INSTANCE;
    }

    public void setPingPara(PingPara pingPara) {
    }

    public void setCloudId(String cloudId) {
    }
}
