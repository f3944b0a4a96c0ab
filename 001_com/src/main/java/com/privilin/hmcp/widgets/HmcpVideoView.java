package com.privilin.hmcp.widgets;

/**
 * The play view's statics that this part calls: the state of the current cloud play (service
 * granted, access pings sent and pongs received). The view that shows it is not in this part, so
 * none is kept.
 */
public class HmcpVideoView {

    public static void resetCloudPlayInfo() {
    }

    public static void setCloudServiceSuccess(boolean success) {
    }

    public static void setPingPong(int ping, int pong) {
    }

    public static void pingCountPlus1() {
    }

    public static void pongCountPlus1() {
    }
}
