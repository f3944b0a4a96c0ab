/*
 * Opens and runs up to four WebSocket channels for a session: an access connection, an instance
 * input connection, a screen connection (the "ws server" one) and an upload connection. Each
 * connect method creates its WebSocketConnection if the field is null, builds WebSocketOptions,
 * and forwards open, close and message events to the caller's Simple*ConnectionHandler. Text
 * frames go through countlyMessage first, which consumes JSON carrying a "countly" key. The
 * instance channel also runs its own text ping loop on mHandler, started in onOpen and stopped on
 * close, and reads "pong:" and "pong2:" replies to get round-trip and clock-difference values.
 * Each disconnect method sets its channel's stop-by-user flag before cutting off, so the close
 * callback knows the close was asked for. The config setters should run before connecting, since
 * options are read at connect time.
 */
package com.privilin.hmcp.business;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.WebSocketConfig;
import com.privilin.hmcp.enums.ErrorType;
import com.privilin.hmcp.listeners.WebSocketObserver;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.NetworkUtil;
import com.privilin.hmcp.websocket.WebSocketConnection;
import com.privilin.hmcp.websocket.WebSocketConnectionHandler;
import com.privilin.hmcp.websocket.exceptions.WebSocketException;
import com.privilin.hmcp.websocket.interfaces.IWebSocketConnectionHandler;
import com.privilin.hmcp.websocket.types.WebSocketOptions;
import com.privilin.hmcp.widgets.HmcpVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mContext (toasts, network check) and mPlayerListener (access send errors) from BaseManager.
 */
public class WebSocketManager extends BaseManager implements IWebSocket {

    private static final String TAG = WebSocketManager.class.getSimpleName();

    private static final int TRACE_DEFAULT_DELAY = 300;
    /**
     * Milliseconds, since mPingInterval goes straight to Handler.postDelayed; the default gap
     * between instance pings is 60 000 ms.
     */
    private static final int PING_DEFAULT_INTERVAL = 60 * 1000;
    /**
     * Round-trip threshold in milliseconds: a ping/pong round trip above it is recorded again
     * under a second event id.
     */
    private static final int PING_DEFAULT_DELAY = 100;

    private static final int DEFAULT_TIME_STAMP = -1;
    private static final int HEART_BEAT_INTERVAL = 20 * 1000;
    private static final int ACCESS_SOCKET_OPEN_TIMEOUT = 6 * 1000;

    private static final int WEB_SOCKET_RECONNECT_INTERVAL = 1000;

    /**
     * Defaults for the transport-level heartbeat of the access socket, passed to WebSocketOptions
     * in connect2Access and replaced by setConfig.
     */
    public static final int PING_INTERVAL = 10;
    public static final int PING_TIME_OUT_COUNT_MAX = 3;

    private int mPingInterval = PING_DEFAULT_INTERVAL;
    /**
     * Reschedule gap PingTask uses whenever intervalUtils is non-null;
     * changeSendPingIntervalByPingpongTime rewrites it from the measured round trip.
     */
    private int mPing2Interval = PING_DEFAULT_INTERVAL;
    private int mPingDelay = PING_DEFAULT_DELAY;
    private int mTraceDelay = TRACE_DEFAULT_DELAY;
    private int mWebSocketHeartBeatInterval = PING_INTERVAL;
    private int mWebSocketHeartBeatTimeOutCountMax = PING_TIME_OUT_COUNT_MAX;

    /**
     * Latest clock difference worked out from a "pong2:" reply in the non-RTC branch; sendPing2
     * sets it back to 0.
     */
    private long clockDiffTime = 0;
    /**
     * currentTimeMillis of the last "ping:" sent, -1 until the first one; a "pong:" echoing any
     * other value is dropped.
     */
    private long sendPingTime = -1;
    /**
     * Whether the first clock difference has been reported; it decides between
     * onFirstDiffClockSuccess and a plain update, and sendPing2 clears it.
     */
    private boolean isClockDiffSuccess = false;
    /**
     * Set by disconnect2Access and cleared on access open; a non-lost close that follows a user
     * disconnect reports needReconnect false.
     */
    private boolean isAccessStopByUser;
    private boolean isInputStopByUser;
    /**
     * Set on every access close and passed to the next onConnect, so the handler can tell a reopen
     * from the first open.
     */
    private boolean isReconnect;
    private boolean isDownloadStopByUser;
    private boolean isUploadStopByUser;
    private boolean isInputStopByUserWsServer;
    private WebSocketConnection mAccessSocket; //长连接
    private WebSocketConnection mInstanceSocket; //短连接
    private WebSocketConnection mUploadSocket; //上传
    private WebSocketConnection mDownloadSocket; //下载
    private WebSocketConnection mInstanceSocketWsServer;
    /**
     * The Runnable now queued on mHandler, kept so stopSendPing and an interval change can remove
     * it.
     */
    private PingTask mPingTask;
    /**
     * Observers per channel type; only the screen channel's callbacks notify them.
     */
    private Map<WebSocketType, List<WebSocketObserver>> mObservers;

    /**
     * Replaced on each connect2InstanceWsServer call; it counts sent pings and received pongs for
     * isHearBeatNormal.
     */
    private WebSocketHeartBeatRecorder wsServerHeartBeat;

    /**
     * Updated only by instance sends whose updateTimestamp is true, so pings sent with false leave
     * it alone.
     */
    private long mLastUserOperationTimestamp;//最后一次用户操作的时间戳

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds the
     * manager, and PingTask runs there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Null unless set by the debug flag or setPing2Interval; when non-null, PingTask reschedules
     * with mPing2Interval, and when initialised it sends "ping2:".
     */
    private IntervalUtils intervalUtils; //send ping2发送间隔工具类

    /**
     * Builds the observer map. With the frame-delay debug flag on, it also gives intervalUtils a
     * fixed spec, so ping2 interval tuning is active from the start.
     */
    public WebSocketManager(Context context) {
        super(context);
        if (Constants.isDebugFrameDelay) {
            intervalUtils = new IntervalUtils("20,10;10,20;0,60");
        }
        mObservers = new HashMap<>();
    }

    /**
     * Connects, or reconnects, the access channel on mAccessSocket. Unlike the other connect
     * methods it doesn't return early when already connected. connect errors are logged and
     * reported, never rethrown.
     */
    @Override
    public void connect2Access(String accessUrl, SimpleAccessConnectionHandler connectionHandler) {

        LogUtils.i(TAG, "========connect2Access========" + accessUrl);
        WebSocketOptions options = new WebSocketOptions();
        // Heartbeat interval and timeout count come from setConfig, so a change there only applies
        // to the next call of this method.
        options.setAutoPingInterval(mWebSocketHeartBeatInterval);

        options.setAutoPingTimeoutCountMax(mWebSocketHeartBeatTimeOutCountMax);
        //Android 5.0 以下需显式开启 TLSv1.2 协议
        setTLSEnabledProtocols(options);
        if (mAccessSocket == null) {
            mAccessSocket = new WebSocketConnection("access");
        }
        // The current time in milliseconds tags this attempt, and that tag is put in the heartbeat
        // events to tell one connection from the next.
        mAccessSocket.setTag(Long.toString(System.currentTimeMillis()));
        //网络断开之后的重连标识,由于连接超时进行的重连
        mAccessSocket.setReconnected(true);
        if (Constants.ENABLE_PING_DEBUG) {
            mAccessSocket.setPingerDebug(true);
        }
        // Passes 0,0 to HmcpVideoView.setPingPong before the heartbeat callbacks below call
        // pingCountPlus1 and pongCountPlus1.
        HmcpVideoView.setPingPong(0, 0);
        try {
            mAccessSocket.connect(accessUrl, new WebSocketConnectionHandler() {
                @Override
                public void onOpen() {
                    LogUtils.d(TAG, "Ping-Debug mAccessSocket onOpen " + " current thread==" + Thread.currentThread().getName());
                    LogUtils.i(TAG, "==onOpen" + " current thread==" + Thread.currentThread().getName());
                    // isReconnect is true here only if a close came before this open, and it was
                    // not reset by onDisconnect.
                    if (connectionHandler != null)
                        connectionHandler.onConnect(isReconnect);
                    // Cleared on open so that a later close is not taken as one the user asked
                    // for.
                    isAccessStopByUser = false;
                    if (Constants.ENABLE_PING_DEBUG) {
                        Toast.makeText(mContext, "Access长连接成功", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    LogUtils.i(TAG, "connectToAccessService=>onClose=code=>" + code + "=reason=>" + reason);

                    // Set before the branch, so the open that follows a lost-connection reconnect
                    // reports isReconnect true.
                    isReconnect = true;
                    LogUtils.i(TAG, " == onClose" + " current thread==" + Thread.currentThread().getName());
                    // A lost connection (for example a heartbeat timeout) is reconnected on the
                    // same socket, and the handler gets no onDisconnect for it.
                    if (code == IWebSocketConnectionHandler.CLOSE_CONNECTION_LOST) {
                        LogUtils.d(TAG, "Ping-Debug mAccessSocket reconnecting !");
                        if (Constants.ENABLE_PING_DEBUG) {
                            Toast.makeText(mContext, "乒乓心超时，正在进行重连操作", Toast.LENGTH_SHORT).show();
                        }
                        if (mAccessSocket != null)
                            mAccessSocket.reconnect();
                    } else {
                        if (connectionHandler != null) {
                            // In this branch code is never CLOSE_CONNECTION_LOST, so needReconnect
                            // is true exactly when the user did not stop the channel and the
                            // network is up.
                            connectionHandler.onDisconnect(code, reason, code != IWebSocketConnectionHandler.CLOSE_CONNECTION_LOST && !isAccessStopByUser && NetworkUtil.isNetworkConnected(mContext));
                            // Reset only when a handler exists; with no handler, the next open
                            // still reports a reconnect.
                            isReconnect = false;
                        }
                    }
                }

                @Override
                public void onMessage(String messageText) {
                    LogUtils.i(TAG, "==onTextMessage" + " current thread==" + Thread.currentThread().getName());

                    // Analytics frames are recorded and not passed on to the handler.
                    if (countlyMessage(WebSocketInstanceType.ACCESS, messageText)) return;

                    if (connectionHandler != null)
                        connectionHandler.onTextMessage(messageText);
                }

                @Override
                public void onHeartBeat(IWebSocketConnectionHandler.HeartBeatState state, String reason) {
                    // A failed ping send records the socket tag and its connected state, and marks
                    // the next open as a reconnect.
                    if (state.equals(IWebSocketConnectionHandler.HeartBeatState.SEND_PING_FAIL)) {
                        LogUtils.d(TAG, "Ping-Debug mAccessSocket onHeartBeat SEND_PING_FAIL !");
                        if (mAccessSocket != null) {
                            if (Constants.ENABLE_PING_DEBUG) {
                                Toast.makeText(mContext, "乒乓心跳超时", Toast.LENGTH_SHORT).show();
                            }
                            boolean connected = mAccessSocket.isConnected();
                            CountlyUtil.recordEvent("13503","tag:"+mAccessSocket.getTag()+";"+"mAccessSocket connected:"+connected);
                            isReconnect = true;
                        } else {
                            CountlyUtil.recordEvent("13503","mAccessSocket is null");
                        }
                    } else if (state.equals(IWebSocketConnectionHandler.HeartBeatState.SEND_PING_SUCCESS)) {
                        CountlyUtil.recordEvent("14004","tag:"+(mAccessSocket != null ? mAccessSocket.getTag() : "null")+";"+"SEND_PING_SUCCESS");
                        HmcpVideoView.pingCountPlus1();
                    } else if (state.equals(IWebSocketConnectionHandler.HeartBeatState.RECEIVE_PANG_SUCCESS)) {
                        // On a pong it records the round-trip cost from the socket (-1 if the
                        // socket is gone), raises the pong count and tells the handler the
                        // heartbeat succeeded.
                        long pingpongTime = -1;
                        String tag = "null";
                        if (mAccessSocket != null) {
                            pingpongTime = mAccessSocket.getPingPongCostTime();
                            tag = mAccessSocket.getTag();
                        }
                        String extra = "use time : " + pingpongTime;
                        CountlyUtil.recordEvent("14004", "tag:"+tag+";" + "RECEIVE_PANG_SUCCESS " + extra);
                        HmcpVideoView.pongCountPlus1();
                        if (connectionHandler != null)
                            connectionHandler.onHeartBeatSuccess();
                    }
                }
            }, options);
        } catch (Exception e) {
            e.printStackTrace();
            CountlyUtil.recordErrorEvent("WebSocketManager::connect2Access::" + Log.getStackTraceString(e));
            LogUtils.e(TAG, "connect2Access Exception" + e.getMessage() + ", accessUrl=" + accessUrl);

        }
    }

    @Override
    public void connect2Instance(String instanceUrl, SimpleInstanceConnectionHandler connectionHandler) {
        LogUtils.i(TAG, "timeframe--========connectToInstance========" + instanceUrl);
        // Cleared before connecting, so a close of this new connection is reported to the handler
        // again.
        isInputStopByUser = false;
        WebSocketOptions options = new WebSocketOptions();

        //Android 5.0 以下需显式开启 TLSv1.2 协议
        setTLSEnabledProtocols(options);
        if (mInstanceSocket == null) {
            mInstanceSocket = new WebSocketConnection("input");
        }

        // An open connection is left as it is, and the handler gets no onConnect call for it.
        if (mInstanceSocket.isConnected()) return;

        try {
            LogUtils.e(WebSocketConnection.TAG, "start connect2Instance, Url=" + instanceUrl);
            //将"privilin-cloud-protocol" ws连接作为webSocket的子协议传递，如果传递了null，将不生效
            mInstanceSocket.connect(instanceUrl, new String[]{"privilin-cloud-protocol"}, new WebSocketConnectionHandler() {
                @Override
                public void onOpen() {
                    LogUtils.i(TAG, "timeframe--connectToInstance=>onOpen");
                    // The app-level ping loop only runs while the instance socket is open, and
                    // onClose stops it.
                    startSendPing();

                    if (connectionHandler != null)
                        connectionHandler.onConnect(false);
                }

                @Override
                public void onClose(int code, String reason) {
                    LogUtils.i(TAG, "timeframe--connectToInstance=>onClose=code=>" + code + "=reason=>" + reason);

                    // Stopped on every close, including one the user asked for, so no ping is
                    // queued against a dead socket.
                    stopSendPing();

                    // needReconnect is always false for this channel, and closes after
                    // disconnect2Instance are not reported.
                    if (connectionHandler != null && !isInputStopByUser)
                        connectionHandler.onDisconnect(code, reason, false);
                }

                @Override
                public void onMessage(String messageText) {
                    LogUtils.i(TAG, "timeframe--connectToInstance=>onTextMessage==>" + messageText);
                    if (!TextUtils.isEmpty(messageText)) {
                        // Reply format "pong2:a,b,c,d": client ping time, server receive time,
                        // server pong time (may be empty) and client receive time, per the field
                        // comments below.
                        if (messageText.startsWith("pong2:")) {
                            String[] splitArr = messageText.split(":");
                            if (splitArr != null && splitArr.length > 1) {
                                String pingPongMessage = splitArr[1];
                                String[] split = pingPongMessage.split(",");
                                // Fewer than four comma-separated fields drops the reply silently;
                                // Long.valueOf throws NumberFormatException on a non-numeric
                                // field.
                                if (split != null && split.length > 3) {
                                    long sendPing = Long.valueOf(split[0]);//客户端ping时间戳
                                    long receivePingServerTime = Long.valueOf(split[1]);//服务端收到ping的时间
                                    String clientSendServerPingTime = split[2];//客户端发送给服务端pong的时间戳
                                    long receiveServerPongTime = -1;
                                    // An empty third field leaves receiveServerPongTime at -1,
                                    // which the non-RTC branch rejects with its "> 0" test.
                                    if (!TextUtils.isEmpty(clientSendServerPingTime))
                                        receiveServerPongTime = Long.valueOf(clientSendServerPingTime);//服务端返回pong的时间
                                    long clientReceivePongTime = Long.valueOf(split[3]);//客户端接收pong的时间
                                    // Example: sent at 1000 and received at 1040 gives a round
                                    // trip of 40 ms.
                                    long pingpongTime = clientReceivePongTime - sendPing;
                                    // For RTC streams the clock difference is always reported as
                                    // 0; only the round trip drives the callbacks and the interval
                                    // change.
                                    if (HmcpManager.getInstance().isRtcStream()) {//java层时钟同步
                                        if (!isClockDiffSuccess) {
                                            LogUtils.d(TAG, "==clockDiffTime first time" + " connectionHandler is null?" + (connectionHandler == null));
                                            if (connectionHandler != null)
                                                connectionHandler.onFirstDiffClockSuccess(0);
                                            isClockDiffSuccess = true;
                                            //java layer diff-time success
                                        }
                                        changeSendPingIntervalByPingpongTime(pingpongTime);
                                        if (connectionHandler != null)
                                            connectionHandler.onClockDiffChange(0, (int) pingpongTime);
                                        LogUtils.e("RTC:", ">:clockDiffTime " + clockDiffTime);
                                    } else {
                                        // A result is accepted only for a round trip strictly
                                        // between 0 and 10 000 ms and a positive server pong time;
                                        // otherwise only the error is logged.
                                        if (pingpongTime > 0 && pingpongTime < 10000 && receiveServerPongTime > 0) {
                                            // Example: fields 1000,5000,4990,1040 give 5000 − 4990
                                            // − (1000+1040)/2 = 10 − 1020 = −1010, using integer
                                            // division on the long sum.
                                            long clockDiffTimeTmp = receivePingServerTime - receiveServerPongTime - (sendPing + clientReceivePongTime) / 2;//选择最近的一次结果为时间戳
                                            if (!isClockDiffSuccess) {//首次上报时间戳
                                                LogUtils.d(TAG, "==clockDiffTime first time");
                                                clockDiffTime = clockDiffTimeTmp;
                                                LogUtils.d(TAG, "==clockDiffTime first time" + " connectionHandler is null?" + (connectionHandler == null));
                                                if (connectionHandler != null)
                                                    connectionHandler.onFirstDiffClockSuccess(clockDiffTime);
                                                isClockDiffSuccess = true;
                                                //java layer diff-time success
                                            } else {
                                                clockDiffTime = clockDiffTimeTmp;
                                                LogUtils.d(TAG, "==clockDiffTime time");
                                            }
                                            changeSendPingIntervalByPingpongTime(pingpongTime);
                                            if (connectionHandler != null)
                                                connectionHandler.onClockDiffChange(clockDiffTime, (int) pingpongTime);
                                            LogUtils.e("IJKMEDIA:", ">:clockDiffTime " + clockDiffTime);
                                        } else {
                                            LogUtils.e(TAG, "clock diff error pingTime" + sendPing + " pongTime :" + clientReceivePongTime);
                                        }
                                    }
                                    // Every parsed pong2 round trip is recorded, whether or not
                                    // the clock branch accepted it.
                                    CountlyUtil.recordEvent("10050", "" + pingpongTime);
                                    // A strict "greater than" here, while the "pong:" path below
                                    // uses "greater than or equal".
                                    if (pingpongTime > mPingDelay) {
                                        CountlyUtil.recordEvent("10033", "" + pingpongTime);
                                    }
                                }
                            }
                        } else if (messageText.startsWith("pong:")) {
                            // The receive time is taken before parsing, so parsing time is not
                            // counted in the round trip.
                            long pongTime = System.currentTimeMillis();
                            String[] splitArr = messageText.split(":");
                            if (splitArr != null && splitArr.length > 1) {
                                long pingTime = Long.valueOf(splitArr[1]);
                                // Only the reply to the latest ping counts; a late pong for an
                                // earlier ping is dropped without recording.
                                if (pingTime != sendPingTime) {
                                    LogUtils.e(TAG, "sendPingTime = " + sendPingTime + " Pong contain sendPingTime : " + pingTime);
                                    return;
                                }
                                long pingpongTime = pongTime - pingTime;
                                LogUtils.i(TAG, "connectToInstance=>onTextMessage==lagTime===>" + pingpongTime);

                                CountlyUtil.recordEvent("10050", "" + pingpongTime);

                                if (pingpongTime >= mPingDelay) {
                                    CountlyUtil.recordEvent("10033", "" + pingpongTime);
                                }
                            }
                        } else {
                            // Any other text is checked for analytics first, then passed to the
                            // handler.
                            if (countlyMessage(WebSocketInstanceType.INPUT, messageText))
                                return;

                            if (connectionHandler != null)
                                connectionHandler.onTextMessage(messageText);
                        }

                    }
                }
            }, options, null);
        } catch (Exception e) {
            e.printStackTrace();
            CountlyUtil.recordErrorEvent("timeframe--WebSocketManager::connect2Instance::" + Log.getStackTraceString(e));
        }
    }

    @Override
    public void connect2InstanceWsServer(String instanceUrl, SimpleInstanceConnectionHandler connectionHandler) {
        LogUtils.i(TAG, "timeframe--========connect2InstanceWsServer========" + instanceUrl);
        // Cleared before connecting so that closes of the new connection reach the handler.
        isInputStopByUserWsServer = false;
        WebSocketOptions options = new WebSocketOptions();

        //Android 5.0 以下需显式开启 TLSv1.2 协议
        setTLSEnabledProtocols(options);
        if (mInstanceSocketWsServer == null) {
            mInstanceSocketWsServer = new WebSocketConnection("screen");
        }

        // An open connection is kept, and neither the handler nor the observers hear of this call.
        if (mInstanceSocketWsServer.isConnected()) {
            Log.e("dev", "connect2InstanceWsServer已连接：" + instanceUrl);
            return;
        }


        // A fresh recorder per attempt, so isHearBeatNormal only reflects the current connection.
        wsServerHeartBeat = new WebSocketHeartBeatRecorder();

        try {
            //将"privilin-cloud-protocol" ws连接作为webSocket的子协议传递，如果传递了null，将不生效
            mInstanceSocketWsServer.connect(instanceUrl, new String[]{"privilin-cloud-protocol"}, new WebSocketConnectionHandler() {
                @Override
                public void onOpen() {
                    LogUtils.i(TAG, "timeframe--connect2InstanceWsServer=>onOpen");

                    if (connectionHandler != null)
                        connectionHandler.onConnect(false);

                    // Observers get code 1 on open and code 2 on close, after the handler is
                    // called.
                    List<WebSocketObserver> webSocketObservers = mObservers.get(WebSocketType.TYPE_INSTANCE_WS_SERVER);
                    if (webSocketObservers == null) {
                        return;
                    }
                    for (WebSocketObserver observer : webSocketObservers) {
                        observer.onObserver(WebSocketType.TYPE_INSTANCE_WS_SERVER, 1);
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    LogUtils.i(TAG, " timeframe--connectWsServer connect2InstanceWsServer=>onClose=code=>" + code + "=reason=>" + reason + " isInputStopByUserWsServer = " + isInputStopByUserWsServer);

                    // Handler notification is suppressed after a user disconnect, but observers
                    // below are still told of the close.
                    if (connectionHandler != null && !isInputStopByUserWsServer)
                        connectionHandler.onDisconnect(code, reason, false);

                    List<WebSocketObserver> webSocketObservers = mObservers.get(WebSocketType.TYPE_INSTANCE_WS_SERVER);
                    if (webSocketObservers == null) {
                        return;
                    }
                    for (WebSocketObserver observer : webSocketObservers) {
                        observer.onObserver(WebSocketType.TYPE_INSTANCE_WS_SERVER, 2);
                    }
                }

                @Override
                public void onMessage(String messageText) {
                    LogUtils.i(TAG, " timeframe--connectWsServer connect2InstanceWsServer=>onMessage=" + messageText);

                    // Analytics frames reach neither the handler nor the observers.
                    if (countlyMessage(WebSocketInstanceType.SCREEN, messageText))
                        return;

                    if (connectionHandler != null)
                        connectionHandler.onTextMessage(messageText);

                    List<WebSocketObserver> webSocketObservers = mObservers.get(WebSocketType.TYPE_INSTANCE_WS_SERVER);
                    if (webSocketObservers == null) {
                        return;
                    }
                    for (WebSocketObserver observer : webSocketObservers) {
                        observer.onMessage(WebSocketType.TYPE_INSTANCE_WS_SERVER, messageText);
                    }
                }

                @Override
                public void onHeartBeat(IWebSocketConnectionHandler.HeartBeatState state, String reason) {
                    // Only a successful ping send and a control-frame pong (onPong below) update
                    // the recorder; the payload variants just log.
                    if (state == IWebSocketConnectionHandler.HeartBeatState.SEND_PING_SUCCESS) {
                        LogUtils.i(TAG, "ws-server send ping");
                        wsServerHeartBeat.ping();
                    }

                }

                @Override
                public void onPing() {
                    LogUtils.i(TAG, "ws-server onPing");
                }

                @Override
                public void onPing(byte[] payload) {
                    LogUtils.i(TAG, "ws-server onPing::payload");
                }

                @Override
                public void onPong() {
                    LogUtils.i(TAG, "ws-server onPong");
                    wsServerHeartBeat.pong();
                }

                @Override
                public void onPong(byte[] payload) {
                    LogUtils.i(TAG, "ws-server onPong::payload");
                }
            }, options, null);
        } catch (WebSocketException e) {
            e.printStackTrace();
            CountlyUtil.recordErrorEvent("timeframe--WebSocketManager::connect2InstanceWsServer::" + Log.getStackTraceString(e));
        }
    }

    @Override
    public void connect2Upload(String uploadUrl, SimpleTransmissionConnectionHandler uploadHandler) {

        LogUtils.i(TAG, "========connect2Upload========" + uploadUrl);
        // Cleared first so closes of the new upload connection are reported again.
        isUploadStopByUser = false;
        WebSocketOptions options = new WebSocketOptions();

        setTLSEnabledProtocols(options);
        if (mUploadSocket == null) {
            mUploadSocket = new WebSocketConnection("upload");
        }

        // An already open upload socket is kept, and uploadHandler gets no onConnect.
        if (mUploadSocket.isConnected()) return;

        try {
            mUploadSocket.connect(uploadUrl, new String[]{"privilin-cloud-protocol"}, new WebSocketConnectionHandler() {
                @Override
                public void onOpen() {
                    LogUtils.i(TAG, "connect2Upload=>onOpen");
                    if (uploadHandler != null)
                        uploadHandler.onConnect(false);
                }

                @Override
                public void onClose(int code, String reason) {
                    LogUtils.i(TAG, " connect2Upload onClose=code=>" + code + "=reason=>" + reason + " isUploadStopByUser = " + isUploadStopByUser);
                    if (uploadHandler != null && !isUploadStopByUser)
                        uploadHandler.onDisconnect(code, reason, false);
                }

                @Override
                public void onMessage(byte[] byteData, boolean isBinaryData) {
                    // Only binary or byte frames are forwarded, and nothing is forwarded after
                    // disconnect2Upload has set its flag.
                    if (uploadHandler != null && !isUploadStopByUser)
                        uploadHandler.onMessage(byteData);
                }
            }, options, null);
        } catch (WebSocketException e) {
            e.printStackTrace();
            CountlyUtil.recordErrorEvent("WebSocketManager::connect2Upload::" + Log.getStackTraceString(e));
        }
    }

    /**
     * One turn of the instance ping loop: it sends one ping, then posts itself again.
     */
    private class PingTask implements Runnable {
        @Override
        public void run() {
            if (intervalUtils != null && intervalUtils.isInitSuccess()) {
                // When intervalUtils is initialised, it sends "ping2:" with no timestamp, and the
                // client time comes back inside the pong2 reply.
                sendTextMessage(WebSocketType.TYPE_INSTANCE, "ping2:", false);
            } else {
                // Stored before sending so the matching "pong:" can be checked against it;
                // updateTimestamp false keeps pings out of the user-operation time.
                sendPingTime = System.currentTimeMillis();
                sendTextMessage(WebSocketType.TYPE_INSTANCE, "ping:" + sendPingTime, false);

            }
            if (mHandler != null) {
                // The gap is chosen by intervalUtils being non-null, not by isInitSuccess, so a
                // spec that failed to initialise still uses mPing2Interval.
                mHandler.postDelayed(this, intervalUtils != null ? mPing2Interval : mPingInterval);
            }
        }
    }

    /**
     * Sends one extra ping2 at once and clears the clock state, so the next accepted pong2 fires
     * onFirstDiffClockSuccess again. It does nothing unless intervalUtils is initialised.
     */
    public void sendPing2() {
        if (intervalUtils == null || !intervalUtils.isInitSuccess())
            return;
        isClockDiffSuccess = false;
        clockDiffTime = 0;
        sendTextMessage(WebSocketType.TYPE_INSTANCE, "ping2:", false);
    }

    /**
     * A delay of 0 sends the first ping on the next pass of the handler's Looper rather than
     * inside onOpen.
     */
    private void startSendPing() {
        LogUtils.i(TAG, "===startSendPing===");
        if (mHandler != null) {
            mPingTask = new PingTask();
            mHandler.postDelayed(mPingTask, 0);
        }
    }

    /**
     * Removes the queued task and forgets it; a PingTask already running still posts itself once
     * more, but that copy is not tracked.
     */
    private void stopSendPing() {
        LogUtils.i(TAG, "===stopSendPing===");
        if (mHandler != null && mPingTask != null) {
            mHandler.removeCallbacks(mPingTask);
            mPingTask = null;
        }
    }

    /**
     * Moves the ping2 cadence to the interval that intervalUtils maps this round trip to. An
     * unchanged interval returns early, so the pending task keeps its original schedule.
     */
    private void changeSendPingIntervalByPingpongTime(long pingpongTime) {
        if (intervalUtils == null) return;
        int intervalTime = intervalUtils.getIntervalTimeByUseTime(pingpongTime);
        if (intervalTime == mPing2Interval) return;
        mPing2Interval = intervalTime;
        LogUtils.d(TAG, "pingpongTime : " + pingpongTime + " changeSendPingIntervalByPingpongTime : " + mPing2Interval);

        // The pending task is replaced so the new gap applies now, not after the old, possibly
        // longer, wait.
        if (mHandler != null) {
            mHandler.removeCallbacks(mPingTask);
            mPingTask = new PingTask();
            mHandler.postDelayed(mPingTask, mPing2Interval);
        }
    }

    /**
     * Sends a user message: the instance channel also updates the last-operation time.
     */
    @Override
    public void sendTextMessage(WebSocketType webSocketType, String message) {
        sendTextMessage(webSocketType, message, true);
    }

    @Override
    public void sendTextMessage(WebSocketType webSocketType, String message, boolean updateTimestamp) {
        // Each type is tested in turn. A disconnected access channel raises an OTHER error to the
        // player listener; the others only log. TYPE_DOWNLOAD sends nothing.
        if (webSocketType == WebSocketType.TYPE_ACCESS) {
            if (mAccessSocket != null && mAccessSocket.isConnected()) {
                mAccessSocket.sendMessage(message);
            } else {
                if (mPlayerListener != null) {
                    mPlayerListener.onError(ErrorType.OTHER, "websocket connection error");
                }
            }
        }
        if (webSocketType == WebSocketType.TYPE_INSTANCE) {
            if (mInstanceSocket != null && mInstanceSocket.isConnected()) {
                LogUtils.i(TAG, "sendTextMessage==send success:  " + message);
                // Taken just before the send, and only once the socket is known to be connected.
                if (updateTimestamp)
                    setLastUserOperationTimestamp(System.currentTimeMillis());
                mInstanceSocket.sendMessage(message);
            } else {
                LogUtils.i(TAG, "mInstanceSocket==send failed");
            }
        }

        if (webSocketType == WebSocketType.TYPE_INSTANCE_WS_SERVER) {
            if (mInstanceSocketWsServer != null && mInstanceSocketWsServer.isConnected()) {
                LogUtils.i(TAG, "ws server sendTextMessage==send success:  " + message);

                mInstanceSocketWsServer.sendMessage(message);
            } else {
                LogUtils.i(TAG, "mInstanceSocketWsServer==send failed");
            }
        }
        if (webSocketType == WebSocketType.TYPE_UPLOAD) {
            if (mUploadSocket != null && mUploadSocket.isConnected()) {
                LogUtils.i(TAG, "upload sendTextMessage==send success:  " + message);
                mUploadSocket.sendMessage(message);
            } else {
                LogUtils.i(TAG, "mUploadSocket==send failed");
            }
        }
    }

    /**
     * Binary frames go only to the screen and upload channels; other types are ignored without a
     * log.
     */
    @Override
    public void sendBinaryMessage(WebSocketType webSocketType, byte[] binaryData) {
        if (webSocketType == WebSocketType.TYPE_INSTANCE_WS_SERVER) {
            if (mInstanceSocketWsServer != null && mInstanceSocketWsServer.isConnected()) {
                LogUtils.i(TAG, "sendBinaryMessage==send success:  " + binaryData.length);
                mInstanceSocketWsServer.sendMessage(binaryData, true);
            } else {
                LogUtils.i(TAG, "mInstanceSocketWsServer==send failed");
            }
        } else if (webSocketType == WebSocketType.TYPE_UPLOAD) {
            if (mUploadSocket != null && mUploadSocket.isConnected()) {
                mUploadSocket.sendMessage(binaryData, true);
            } else {
                LogUtils.i(TAG, "mUploadSocket==send failed");
            }
        }
    }

    /**
     * Closes access, instance and screen; the upload channel needs its own disconnect2Upload.
     */
    @Override
    public void disconnect() {
        LogUtils.i(TAG, "=== connectWsServer disconnect() ===");
        disconnect2Access();
        disconnect2Instance();
        disconnect2InstanceWsServer();
    }

    @Override
    public void disconnect2Instance() {
        LogUtils.i(TAG, "===disconnect2Instance===");
        // The flag is set before cutOff so that the close callback does not report this close as a
        // disconnect.
        isInputStopByUser = true;
        stopSendPing();
        if (mInstanceSocket != null) {
            if (mInstanceSocket.isConnected()) {
                mInstanceSocket.cutOff();

                LogUtils.i(TAG, "===mInstanceSocket  disconnect===");
            }
            // Nulled even if not connected, so the next connect2Instance builds a new connection.
            mInstanceSocket = null;
        }
    }

    @Override
    public void disconnect2InstanceWsServer() {
        LogUtils.i(TAG, "=== connectWsServer disconnect2InstanceWsServer=== " + mInstanceSocketWsServer);
        // Set before cutOff so the handler is not told of this close, though observers still are.
        isInputStopByUserWsServer = true;
        if (mInstanceSocketWsServer != null) {
            if (mInstanceSocketWsServer.isConnected()) {
                mInstanceSocketWsServer.cutOff();

                LogUtils.i(TAG, "=== connectWsServer mInstanceSocket  disconnect===");
            }
            mInstanceSocketWsServer = null;
        }
    }

    @Override
    public void disconnect2Access() {
        LogUtils.i(TAG, "===disconnect2Access===");
        HmcpVideoView.setPingPong(0, 0);
        // With this set, a non-lost close reports needReconnect false; the socket is then dropped
        // so the next connect builds a new one.
        isAccessStopByUser = true;
        if (mAccessSocket != null) {
            if (mAccessSocket.isConnected()) {
                mAccessSocket.cutOff();
                LogUtils.i(TAG, "===mAccessSocket  disconnect===");
            }
            mAccessSocket = null;
        }
    }

    @Override
    public void connect2Download(String downloadUrl, SimpleTransmissionConnectionHandler downloadHandler) {
    }

    @Override
    public void disconnect2Download() {
    }

    @Override
    public void disconnect2Upload() {
        // Set before cutOff, so neither onDisconnect nor further onMessage calls reach
        // uploadHandler.
        isUploadStopByUser = true;
        if (mUploadSocket != null) {
            if (mUploadSocket.isConnected()) {
                mUploadSocket.cutOff();
                LogUtils.i(TAG, "===mUploadSocket  disconnect===");
            }
            mUploadSocket = null;
        }
    }

    /**
     * Reports the state of the chosen channel's socket, or false when that socket is null.
     */
    @Override
    public boolean isConnect(WebSocketType type) {
        if (type == WebSocketType.TYPE_ACCESS) {
            if (mAccessSocket != null) return mAccessSocket.isConnected();
        } else if (type == WebSocketType.TYPE_INSTANCE) {
            if (mInstanceSocket != null) return mInstanceSocket.isConnected();
        } else if (type == WebSocketType.TYPE_UPLOAD) {
            if (mUploadSocket != null) return mUploadSocket.isConnected();
        } else if (type == WebSocketType.TYPE_DOWNLOAD) {
            if (mDownloadSocket != null) return mDownloadSocket.isConnected();
        } else {
            // Every type not tested above, TYPE_INSTANCE_WS_SERVER included, falls to the screen
            // socket.
            if (mInstanceSocketWsServer != null) return mInstanceSocketWsServer.isConnected();
        }
        return false;
    }

    @Override
    public void setPingIntervalAndDelayTime(int pingInterval, int pingDelay, int traceDelay) {
        LogUtils.i(TAG, "===setPingIntervalAndDelayTime===interval==" + pingInterval + "==delay==" + pingDelay + "==trace==" + traceDelay);

        // A zero or negative value falls back to its default, e.g. pingInterval 0 gives 60 000 ms.
        mPingInterval = pingInterval <= 0 ? PING_DEFAULT_INTERVAL : pingInterval;
        mPingDelay = pingDelay <= 0 ? PING_DEFAULT_DELAY : pingDelay;
        mTraceDelay = traceDelay <= 0 ? TRACE_DEFAULT_DELAY : traceDelay;
    }

    /**
     * A null config is replaced by a new WebSocketConfig, so its default getters decide the
     * values.
     */
    @Override
    public void setConfig(WebSocketConfig config) {
        if (config == null) {
            config = new WebSocketConfig();
        }
        int pingInterval = config.getInterval();
        int pingDelay = config.getDelay();
        int traceDelay = config.getTrace();
        int webSocketHeartBeatInterval = config.getPingInterval();
        int webSocketHeartBeatTimeOutCountMax = config.getPingTimeOutCountMax();
        LogUtils.i(TAG, "===setConfig===interval==" + pingInterval
            + "==delay==" + pingDelay + "==trace==" + traceDelay
            + "==WebSocketHeartBeatInterval==" + webSocketHeartBeatInterval
            + "==WebSocketHeartBeatTimeOutCountMax==" + webSocketHeartBeatTimeOutCountMax);

        mPingInterval = pingInterval <= 0 ? PING_DEFAULT_INTERVAL : pingInterval;
        mPingDelay = pingDelay <= 0 ? PING_DEFAULT_DELAY : pingDelay;
        mTraceDelay = traceDelay <= 0 ? TRACE_DEFAULT_DELAY : traceDelay;
        // The heartbeat values are copied without a fallback and only take effect on the next
        // connect2Access.
        mWebSocketHeartBeatInterval = webSocketHeartBeatInterval;
        mWebSocketHeartBeatTimeOutCountMax = webSocketHeartBeatTimeOutCountMax;
    }

    @Override
    public void setPing2Interval(String interval) {
        // An empty or null spec keeps the current intervalUtils; a non-empty one replaces it, and
        // the next PingTask run picks it up.
        if (!TextUtils.isEmpty(interval)) {
            intervalUtils = new IntervalUtils(interval);
        }
    }

    @Override
    public long getLastUserOperationTimestamp() {
        return mLastUserOperationTimestamp;
    }

    @Override
    public void setLastUserOperationTimestamp(long mLastUserOperationTimestamp) {
        this.mLastUserOperationTimestamp = mLastUserOperationTimestamp;
    }

    /**
     * Appends to the type's list, allowing duplicates, and creates the map and list when they are
     * absent.
     */
    @Override
    public void addObserver(WebSocketType webSocketType, WebSocketObserver webSocketObserver) {

        if (mObservers == null) {

            mObservers = new HashMap<>();
        }

        if (mObservers.containsKey(webSocketType)) {
            List<WebSocketObserver> webSocketObservers = mObservers.get(webSocketType);
            if (webSocketObservers == null) {

                webSocketObservers = new ArrayList<>();
            }
            webSocketObservers.add(webSocketObserver);

        } else {

            List<WebSocketObserver> webSocketObservers = new ArrayList<>();
            webSocketObservers.add(webSocketObserver);
            mObservers.put(webSocketType, webSocketObservers);
        }
    }

    /**
     * List.remove drops only the first equal entry, so an observer added twice needs two calls.
     */
    @Override
    public void removeObserver(WebSocketType webSocketType, WebSocketObserver webSocketObserver) {
        if (mObservers == null || mObservers.size() == 0) {
            return;
        }

        if (!mObservers.containsKey(webSocketType)) {

            return;
        }

        List<WebSocketObserver> webSocketObservers = mObservers.get(webSocketType);
        if (webSocketObservers == null || webSocketObservers.size() == 0) {
            return;
        }

        webSocketObservers.remove(webSocketObserver);
    }

    /**
     * Removes the observers of every type, not just one.
     */
    @Override
    public void cleanOberver() {
        if (mObservers == null || mObservers.size() == 0) {
            return;
        }
        mObservers.clear();
    }

    /**
     * Only the screen channel has a recorder, so every other type returns false.
     */
    @Override
    public boolean isHearBeatNormal(WebSocketType webSocketType) {
        if (WebSocketType.TYPE_INSTANCE_WS_SERVER == webSocketType) {
            return wsServerHeartBeat.isNormal();
        }
        return false;
    }

    /**
     * Android 5.0 以下需显式开启 TLSv1.2 协议
     */
    private void setTLSEnabledProtocols(WebSocketOptions options) {
        // From API 21 on, the options are left with the library's default protocols.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        options.setTLSEnabledProtocols(new String[]{"TLSv1.2"});
    }

    /**
     * Returns true when the text is a JSON object with a "countly" key, so the caller drops the
     * frame. Non-JSON text returns false and is passed on.
     */
    private boolean countlyMessage(WebSocketInstanceType type, String messageText) {

        if (TextUtils.isEmpty(messageText)) return false;

        boolean isCountly = false;

        try {
            JSONObject jsonObject = new JSONObject(messageText);
            if (jsonObject.has("countly")) {

                // Set before the inner value is parsed, so a bad nested value still marks the
                // frame as consumed.
                isCountly = true;

                // 数据上报
                String countlyJson = jsonObject.getString("countly");
                if (TextUtils.isEmpty(countlyJson)) {
                    return isCountly;
                }
                JSONObject countlyObject = new JSONObject(countlyJson);

                String eventId = countlyObject.optString("event_id", "");
                String data = countlyObject.optString("data", "");

                if (!TextUtils.isEmpty(eventId)) {

                    // Example: {"countly":"{\"event_id\":\"e\",\"data\":\"d\"}"} records event "e"
                    // with the type's getType() string, then ";d"; a missing event_id records
                    // nothing.
                    CountlyUtil.recordEvent(
                            eventId,
                            type.getType() + ";" + data);

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // 其他异常忽略，按已解析到的结果返回
        }

        // Any other error is ignored, and the flag keeps whatever value it had reached.
        return isCountly;
    }

    /**
     * Selects the channel in the send, connect-state, heartbeat and observer calls.
     */
    public enum WebSocketType {
        TYPE_INSTANCE,
        TYPE_ACCESS,
        TYPE_INSTANCE_WS_SERVER,
        TYPE_UPLOAD,
        TYPE_DOWNLOAD
    }

    /**
     * Callbacks shared by all channel handlers; needReconnect is only ever true for the access
     * channel.
     */
    public interface SimpleConnectionHandler {
        void onConnect(boolean isReconnect);

        void onDisconnect(int code, String reason, boolean needReconnect);

        void onHeartBeatSuccess();
    }

    /**
     * Adds the instance channel's clock callbacks: clockDiffTime is 0 for RTC streams, and
     * pingpongTime is the round trip in milliseconds.
     */
    public interface SimpleInstanceConnectionHandler extends SimpleConnectionHandler {
        void onClockDiffChange(long clockDiffTime, int pingpongTime);

        void onFirstDiffClockSuccess(long clockDiffTime);

        void onTextMessage(String messageText);
    }

    /**
     * The access handler also receives non-analytics text frames.
     */
    public interface SimpleAccessConnectionHandler extends SimpleConnectionHandler {
        void onTextMessage(String messageText);
    }

    /**
     * The upload handler receives byte frames in place of text.
     */
    public interface SimpleTransmissionConnectionHandler extends SimpleConnectionHandler {
        void onMessage(byte[] byteData);
    }
}
