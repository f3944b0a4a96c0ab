package com.privilin.hmcp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The play view. Its statics keep the state of the current cloud play: service granted, and access pings sent and pongs received. */
public class HmcpVideoView extends FrameLayout {

    private static boolean sCloudServiceSuccess;
    private static int sPingCount;
    private static int sPongCount;

    public HmcpVideoView(Context context) {
        super(context);
    }

    public HmcpVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static synchronized void resetCloudPlayInfo() {
        sCloudServiceSuccess = false;
        sPingCount = 0;
        sPongCount = 0;
    }

    public static synchronized void setCloudServiceSuccess(boolean success) {
        sCloudServiceSuccess = success;
    }

    public static synchronized void setPingPong(int ping, int pong) {
        sPingCount = ping;
        sPongCount = pong;
    }

    public static synchronized void pingCountPlus1() {
        sPingCount++;
    }

    public static synchronized void pongCountPlus1() {
        sPongCount++;
    }
}
