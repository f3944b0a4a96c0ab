package com.privilin.hmcp;

/** The SDK's global settings; most are replaced by the server's meta values (action 108). */
public class Constants {

    public static int LOADING_BG = 0xff000000;
    public static String RETRY_CONFIG = "";
    public static String CUSTOM_RETRY_CONFIG = "";
    public static String CUSTOM_ERROR_RETRY_CONFIG = "";
    public static int FIRST_FRAME_TIMEOUT = 30000;
    public static int REFRESH_STOKEN_MAX_TIMES = 3;
    public static int REFRESH_STOKEN_VALID_TIME = 120000;
    public static int WS_RETRY_MAX_TIMES = 3;
    public static int CONFIG_IME_TYPE = 0;
    public static final int CONFIG_IME_TYPE_NATIVE = 1;
    public static int wertcConnectTimeout = 10000;
    public static int webrtcSignalTimeout = 10000;
    public static int webrtcSignalReconnectionDelayMax = 5000;
    public static int webrtcSignalReconnectionAttempts = 3;
    public static boolean CONFIG_IS_COMPATIBLE_IPV6 = false;
    public static boolean GET_QR_CODE_DATA = true;
    public static float KEYBOARD_RX = 0.5f;
    public static float KEYBOARD_RY = 0.5f;
    public static float SCREEN_BRIGHTNESS = -1f;
    /** Seconds, 30..300. */
    public static int VIDEO_URL_TIMER_INTVAL = 30;
    /** Milliseconds, 20..500. */
    public static int TRACK_BALL_TASK_TIMER = 20;
    public static int MINIMUM_BITRATE = 0;
    /** How long (ms) a granted cid is offered again to the service. */
    public static final long DEFAULT_CID_CACHE_INTERVAL = 5 * 60 * 1000L;
    /** A cid cache interval that never expires. */
    public static final long NEVER_CID_CACHE_INTERVAL = -1L;
    public static int DEMO_TEST_INTERFACE_ID = 0;
    public static int DEMO_TEST_INSTANCE_ID = 0;
    public static boolean isDebugFrameDelay = false;
    public static boolean ENABLE_PING_DEBUG = false;
}
