/*
 * Bridges a Socket.IO signaling client and a WebRTC peer connection to app-level streamer and
 * player callbacks, so a remote video stream can be received and drawn. initAdapter must run
 * first. It keeps the context weakly, picks the renderer, sets codec flags, builds the connection
 * parameters and starts two handlers: a worker thread for peer and signaling work, and a
 * main-looper handler that turns message codes into HmStreamerCallback or HmPlayerCallback calls.
 * createConnect then builds the peer connection client and joins the room, and each signaling or
 * peer event posts its work to the worker and a notice to the main handler. Stats reports fill a
 * shared HmFrameDelayInfo, static entry points let native code invoke String-taking methods on the
 * current instance by reflection, and disconnect tears everything down so initAdapter can run
 * again.
 */
package org.webrtc.haima;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.privilin.hmcp.utils.CountlyUtil;

import io.socket.client.IO;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.hmwebrtc.AndroidVideoDecoder;
import org.hmwebrtc.EglBase;
import org.hmwebrtc.IceCandidate;
import org.hmwebrtc.Logging;
import org.hmwebrtc.MediaCodecUtils;
import org.hmwebrtc.MediaCodecVideoDecoderFactory;
import org.hmwebrtc.PeerConnection;
import org.hmwebrtc.PeerConnectionFactory;
import org.hmwebrtc.RTCStats;
import org.hmwebrtc.RTCStatsReport;
import org.hmwebrtc.RendererCommon;
import org.hmwebrtc.SessionDescription;
import org.hmwebrtc.StatsReport;
import org.hmwebrtc.SurfaceViewRenderer;
import org.hmwebrtc.TextureViewRenderer;
import org.hmwebrtc.VideoFrame;
import org.hmwebrtc.VideoSink;
import org.hmwebrtc.audio.WebRtcAudioTrack;
import org.json.JSONObject;
import org.webrtc.haima.util.ExceptionUtils;
import org.webrtc.privilin.HmRtcGlobalConfig;

public class HmRtcAdapter implements AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {

    /**
     * Stats are requested every this many ms. The bitrate formula divides by this value over 1000
     * in integer arithmetic, so it must stay a whole number of seconds, at least one.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;
    /**
     * Bundle keys that onChannelSendMessage writes and the main handler reads back for
     * MSG_ON_CHANNEL_SEND_MESSAGE.
     */
    public static final String ON_CHANNEL_SEND_MESSAGE_TO = "to";
    public static final String ON_CHANNEL_SEND_MESSAGE_TYPE = "type";
    /**
     * Message codes for sMainHandler. Each callback method posts one of these, and the switch in
     * initHmAdapterHandler maps it to a user callback or to nothing.
     */
    public static final int MSG_REPORT_ERROR = 0;
    public static final int MSG_CONNECT_FAILED_INTERNAL = 1;
    public static final int MSG_ON_CONNECT_ROOM = 2;
    public static final int MSG_ON_REMOTE_DESCRIPTION = 3;
    public static final int MSG_ON_REMOTE_ICE_CANDIDATE = 4;
    public static final int MSG_ON_REMOTE_ICE_CANDIDATES_REMOVED = 5;
    public static final int MSG_ON_CHANNEL_ERROR = 6;
    public static final int MSG_ON_CHANNEL_CONNECT_STATUS = 7;
    public static final int MSG_ON_CHANNEL_CONNECTED = 8;
    public static final int MSG_ON_CHANNEL_SEND_MESSAGE = 9;
    public static final int MSG_ON_LOCAL_DESCRIPTION_CREATED = 10;
    public static final int MSG_ON_LOCAL_DESCRIPTION_SET = 11;
    public static final int MSG_ON_ICE_CANDIDATE = 12;
    public static final int MSG_ON_ICE_CANDIDATES_REMOVED = 13;
    public static final int MSG_ON_CONNECTED = 14;
    public static final int MSG_ON_DISCONNECTED = 15;

    public static final int MSG_CALLBACK_FRAME_RESOLUTION = 16;

    public static final int MSG_THROW_EXCEPTION_MSG = 17;


    /**
     * This handler runs on the HandlerThread named TAG, not the main looper. It
     * is static, so only the adapter that was initialised last owns a worker. It is replaced and
     * cleared only under mInstanceLock.
     */
    private static Handler sWorkHandler;
    /**
     * Main-looper handler created in initHmAdapterHandler. Because it is static, every adapter's
     * processRunOnUiThread posts through the handler made by the latest initAdapter, and that
     * handler's switch reads that adapter's callback fields.
     */
    private static Handler sMainHandler;
    private static final String TAG = "SocketIO";

    /**
     * Created in initAdapter and shared by the stats parser, onConnected and getFrameDelayInfo;
     * stats parsing holds its monitor while writing.
     */
    private HmFrameDelayInfo mFrameDelayInfo;

    private HmStreamerCallback mStreamerCallback;

    private HmPlayerCallback mPlayerCallback;

    /**
     * The instance that reflective native callbacks are dispatched to. It is set at the end of
     * initAdapter and cleared first thing in disconnect, both under mInstanceLock.
     */
    private static HmRtcAdapter mInstance;

    /**
     * Guards mInstance and sWorkHandler together, so nativeCallbackDirectly and HmCallbackRunnable
     * never act on a half-replaced pair.
     */
    private static Object mInstanceLock = new Object();

    /**
     * Set true by onConnected and false by createConnect; disconnect leaves it unchanged.
     */
    private boolean isPlaying = false;

    /**
     * Wall-clock time at which startCall began joining the room; onConnected subtracts it to get
     * the network setup time.
     */
    private long callStartedTimeMs;
    private TextureViewRenderer mTextureRenderer;
    private SurfaceViewRenderer mSurfaceRenderer;

    private WeakReference<Context> mContextRef;

    /**
     * Latches after the first resolution callback so it fires once per stream; resetStreamInfo
     * clears it.
     */
    private boolean isCalled = false;
    /**
     * Latest received width and height; both must be nonzero before the resolution callback fires.
     */
    private long mFrameWidth;
    private long mFrameHeigh;

    /**
     * Kept whole for HmRtcGlobalConfig.dropClientCandidate, while the cid passed to the peer
     * parameters is cut from it.
     */
    private String mRoomId = null;

    /**
     * Process-wide recorder used by recordCountlyEvent; while it is null, events are silently
     * skipped.
     */
    private static HmCountlyEventRecorderCallback sgCountlyEventRecorderCallback;

    private SocketIORTCClient appRtcClient;
    private PeerConnectionClient peerConnectionClient;
    private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;

    /**
     * Holds remoteProxyRenderer once createConnect runs, and is handed to createPeerConnection as
     * the list of remote video sinks.
     */
    private final List<VideoSink> remoteSinks = new ArrayList<>();
    /**
     * Stays the sink registered with the peer connection while its target switches between the
     * renderer and null, so disconnect can stop drawing without touching the peer connection.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();

    public HmRtcAdapter() {
    }

    /**
     * Prepares a session but does not start it. A second call is refused while the earlier context
     * is still reachable; after disconnect clears the reference, or once the context is
     * garbage-collected, the adapter can be initialised again. The renderer must be a
     * SurfaceViewRenderer or TextureViewRenderer, or createConnect later fails.
     */
    public void initAdapter(Context context,
                            VideoSink remoteRender,
                            String token,
                            String roomUrl,
                            String roomId,
                            String extra,
                            IO.Options opts) {

        Log.e(TAG, "init Adapter");

        if (mContextRef != null && mContextRef.get() != null) {
            Log.e(TAG, "fatal error: don't init adapter multiple times.");
            return;
        }

        // Only a weak reference is kept. Every callback checks it and returns early once it is
        // cleared or collected.
        mContextRef = new WeakReference<>(context);

        initRenderInstance(remoteRender);

        mFrameDelayInfo = new HmFrameDelayInfo();

        /**
         * The cid is the part of the room id before the first '-'. */
        mRoomId = roomId;
        // Examples: "abc-12-x" gives "abc". "abc" has no dash and is kept whole. "-abc" has its
        // dash at index 0, which is not above 0, so it is also kept whole. A null room id leaves
        // the empty string.
        String roomIdForCid = "";
        if (roomId != null) {
            int index = roomId.indexOf("-");
            if (index > 0) {
                roomIdForCid = roomId.substring(0, index);
            } else {
                roomIdForCid = roomId;
            }
        }

        String codecVersion;
        // The H265 switch on the decoder factory is static and global, and the matching codec name
        // is passed into the peer parameters below.
        if (HmRtcGlobalConfig.openH265()) {
            MediaCodecVideoDecoderFactory.turnOnH265(true);
            codecVersion = "H265";//H265
        } else {
            MediaCodecVideoDecoderFactory.turnOnH265(false);
            codecVersion = "H264 Baseline";//H264
        }

        // These static decoder flags apply to every decoder created afterwards, not only to this
        // adapter's decoders.
        AndroidVideoDecoder.setUseSharedContextFlag(HmRtcGlobalConfig.useSharedContext);
        MediaCodecUtils.setForceVp8(HmRtcGlobalConfig.forceVP8Format);
        Log.i(TAG, "init Adapter got and set cid: " + roomIdForCid + ", use SharedContext is: " + HmRtcGlobalConfig.useSharedContext +
                ", force vp8 is: " + HmRtcGlobalConfig.forceVP8Format);

        // Only codecVersion and roomIdForCid vary here; every other positional argument is a fixed
        // value.
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                true, false, false,
                0, 0, 0, 0,
                codecVersion, true, false,
                0, "opus",
                true, false, false, false,
                true, true, true, true,
                false, null, roomIdForCid);

        roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(roomUrl, roomId, token);
        // The signaling client reports back through this adapter's SignalingEvents methods;
        // nothing connects until createConnect calls startCall.
        appRtcClient = new SocketIORTCClient(this, opts);

        // The handlers and the instance are published under the lock that nativeCallbackDirectly
        // and HmCallbackRunnable hold, so those never see the new worker paired with an older
        // instance.
        synchronized (mInstanceLock) {
            initHmAdapterHandler();
            mInstance = this;
        }
    }

    /**
     * Any worker left by an earlier adapter that skipped disconnect is quit first, which drops its
     * pending posts. A fresh HandlerThread and a new main handler then replace both static
     * handlers.
     */
    private void initHmAdapterHandler() {

        if (sWorkHandler != null) {
            Log.e(TAG, "Did u forget call disconnect?");
            sWorkHandler.getLooper().quit();
            sWorkHandler = null;
        }

        HandlerThread looperThread = new HandlerThread(TAG);
        looperThread.start();
        sWorkHandler = new Handler(looperThread.getLooper());

        // The anonymous handler captures this adapter, so every dispatch reads this adapter's
        // callback fields. Each case quietly does nothing when the relevant callback is unset.
        sMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String error;
                switch (msg.what) {
                    case MSG_REPORT_ERROR:
                        error = String.valueOf(msg.obj);
                        if (mStreamerCallback != null) {
                            mStreamerCallback.onRtcError(error);
                        }
                        break;

                    // Connect failures go to onConnectFailed when a streamer callback is set.
                    // Otherwise reportError reposts them as MSG_REPORT_ERROR, which finds no
                    // callback either and ends there.
                    case MSG_CONNECT_FAILED_INTERNAL:
                        error = String.valueOf(msg.obj);
                        if (mStreamerCallback != null) {
                            mStreamerCallback.onConnectFailed(error);
                        } else {
                            reportError(error);
                        }
                        break;

                    // This code and the other empty cases are posted by the callbacks but dispatch
                    // nothing here.
                    case MSG_ON_CONNECT_ROOM:
                        break;

                    // The remote SDP is passed on as its canonical type name plus the SDP text; a
                    // failure here is reported back through MSG_THROW_EXCEPTION_MSG.
                    case MSG_ON_REMOTE_DESCRIPTION:
                        try {
                            SessionDescription remoteDescription = (SessionDescription) msg.obj;
                            if (mStreamerCallback != null) {
                                mStreamerCallback.onSignalReceiveMessage(remoteDescription.type.canonicalForm(), remoteDescription.description);
                            }
                        } catch (Exception e) {
                            throwExceptionMsg("onRemoteDescription-->" + ExceptionUtils.toString(e));
                            return;
                        }
                        break;

                    // A remote candidate is forwarded as its SDP line, with an empty second
                    // argument.
                    case MSG_ON_REMOTE_ICE_CANDIDATE:
                        try {
                            IceCandidate candidate = (IceCandidate) msg.obj;
                            if (mStreamerCallback != null) {
                                mStreamerCallback.onSignalReceiveMessage(candidate.sdp, "");
                            }
                        } catch (Exception e) {
                            throwExceptionMsg("onRemoteIceCandidate-->" + ExceptionUtils.toString(e));
                            return;
                        }
                        break;

                    case MSG_ON_REMOTE_ICE_CANDIDATES_REMOVED:
                        break;

                    case MSG_ON_CHANNEL_ERROR:
                        error = String.valueOf(msg.obj);
                        if (mStreamerCallback != null) {
                            mStreamerCallback.onConnectFailed(error);
                        }
                        break;

                    case MSG_ON_CHANNEL_CONNECT_STATUS:
                        error = String.valueOf(msg.obj);
                        if (mStreamerCallback != null) {
                            mStreamerCallback.onSignalStatus(error);
                        }
                        break;

                    case MSG_ON_CHANNEL_CONNECTED:
                        if (mStreamerCallback != null) {
                            mStreamerCallback.onSignalConnected();
                        }
                        break;

                    // to and type come from the Bundle set by onChannelSendMessage, and the JSON
                    // body comes from msg.obj.
                    case MSG_ON_CHANNEL_SEND_MESSAGE:
                        if (mStreamerCallback != null) {
                            String to = msg.getData().getString(ON_CHANNEL_SEND_MESSAGE_TO);
                            String type = msg.getData().getString(ON_CHANNEL_SEND_MESSAGE_TYPE);
                            JSONObject jsonMessage = (JSONObject) msg.obj;
                            mStreamerCallback.onSignalSendMessage(to, type, jsonMessage);
                        }
                        break;

                    // onLocalDescriptionCreated lands here, so the user callback hears
                    // onCreateAnswer.
                    case MSG_ON_LOCAL_DESCRIPTION_CREATED:
                        if (mStreamerCallback != null) {
                            mStreamerCallback.onCreateAnswer();
                        }
                        break;

                    case MSG_ON_LOCAL_DESCRIPTION_SET:
                        break;

                    case MSG_ON_ICE_CANDIDATE:
                        break;

                    case MSG_ON_ICE_CANDIDATES_REMOVED:
                        break;

                    case MSG_ON_CONNECTED:
                        try {
                            if (mStreamerCallback != null) {
                                mStreamerCallback.onConnected();
                            }
                        } catch (Exception e) {
                            throwExceptionMsg("onConnected-->" + ExceptionUtils.toString(e));
                            return;
                        }
                        break;

                    // Reasons are compared ignoring case. An ICE failure is recorded and then,
                    // like any other reason including the empty one from forceDisconnectRTC, ends
                    // in onDisconnect with a fixed reason string.
                    case MSG_ON_DISCONNECTED:
                        try {
                            Log.i(TAG, "P2P disconnected");
                            String disconnectReason = String.valueOf(msg.obj);
                            if (mStreamerCallback != null) {

                                /**
                                 * A peer connection failure is only recorded, without a disconnect callback. */
                                if ("PEER_CONNECTION_FAILED".equalsIgnoreCase(disconnectReason)) {
                                    CountlyUtil.recordEvent("13450");
                                    return;
                                } else if ("ICE_CONNECTION_FAILED".equalsIgnoreCase(disconnectReason)) {
                                    CountlyUtil.recordEvent("13228");
                                }

                                mStreamerCallback.onDisconnect("onLostAllConnection");
                            }
                        } catch (Exception e) {
                            throwExceptionMsg("onDisconnected-->" + ExceptionUtils.toString(e));
                            return;
                        }
                        break;

                    // Reads the width and height fields at dispatch time, not the values that were
                    // current when the message was posted.
                    case MSG_CALLBACK_FRAME_RESOLUTION:
                        if (mPlayerCallback != null) {
                            mPlayerCallback.onFrameResolution(mFrameWidth, mFrameHeigh);
                        }
                        break;

                    // Every throwExceptionMsg report, including those from the worker and from
                    // reflective calls, surfaces here on the main thread.
                    case MSG_THROW_EXCEPTION_MSG:
                        String exceptionMsg = String.valueOf(msg.obj);
                        if (mStreamerCallback != null) {
                            mStreamerCallback.onCatchExceptionMsg(exceptionMsg);
                        }
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Returns null before initAdapter has run.
     */
    public HmFrameDelayInfo getFrameDelayInfo() {
        if (mFrameDelayInfo == null) {
            return null;
        }

        return mFrameDelayInfo;
    }

    /**
     * The mute flag is set statically on WebRtcAudioTrack, not on this adapter's connection.
     */
    public void setSpeakerMute(boolean mute) {
        WebRtcAudioTrack.setSpeakerMute(mute);
    }

    /**
     * Starts a session after initAdapter. It clears the playing flag and the resolution latch,
     * creates an EGL base, attaches the renderer behind the proxy sink, builds the peer connection
     * factory and then joins the room. Any exception, including a missing renderer, is reported as
     * MSG_THROW_EXCEPTION_MSG rather than thrown to the caller.
     */
    public void createConnect() {

        try {

            Log.i(TAG, "create connect");

            isPlaying = false;
            resetStreamInfo();

            // The same EGL base initialises the renderer and is also handed to the peer connection
            // client.
            final EglBase eglBase = EglBase.create();

            VideoSink viewRenderer = initRender(eglBase);
            if (viewRenderer == null) {
                throw new NullPointerException("ViewRenderer is not Null, must pass SurfaceViewRenderer or TextureViewRenderer");
            }

            // Frames reach the renderer only through the proxy; disconnect later sets its target
            // to null.
            remoteProxyRenderer.setTarget(viewRenderer);
            remoteSinks.add(remoteProxyRenderer);
            Context context = mContextRef == null ? null : mContextRef.get();
            if (context == null) {
                Log.e(TAG, "Context ref is null when create Connection");
            }
            peerConnectionClient = new PeerConnectionClient(context.getApplicationContext(), eglBase, peerConnectionParameters, this);
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            peerConnectionClient.createPeerConnectionFactory(options);

            startCall();

        } catch (Exception e) {
            throwExceptionMsg("create connect-->" + ExceptionUtils.toString(e));
            return;
        }

    }

    /**
     * Stores the renderer by its concrete type. Any other VideoSink is ignored, which leaves both
     * fields null and makes initRender return null.
     */
    private void initRenderInstance(VideoSink remoteRender) {
        if (remoteRender instanceof SurfaceViewRenderer) {
            mSurfaceRenderer = (SurfaceViewRenderer) remoteRender;
        } else if (remoteRender instanceof TextureViewRenderer) {
            mTextureRenderer = (TextureViewRenderer) remoteRender;
        }
    }

    public void setHmStreamerCallback(HmStreamerCallback callback) {
        mStreamerCallback = callback;
    }

    public void setHmPlayerCallback(HmPlayerCallback callback) {
        mPlayerCallback = callback;
    }

    /**
     * The surface renderer is checked first. Whichever renderer is set is initialised on the given
     * EGL context with aspect-fill scaling.
     */
    private VideoSink initRender(EglBase eglBase) {
        if (mSurfaceRenderer != null) {
            mSurfaceRenderer.init(eglBase.getEglBaseContext(), null);
            mSurfaceRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            return mSurfaceRenderer;
        } else if (mTextureRenderer != null) {
            mTextureRenderer.init(eglBase.getEglBaseContext(), null);
            mTextureRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            return mTextureRenderer;
        } else {
            return null;
        }
    }

    /**
     * Tears down in a fixed order. Clearing mInstance and quitting the worker under the lock stops
     * further reflective and posted work. Then the signaling client is pre-released, the proxy
     * stops forwarding frames, the peer connection and the room connection close, the renderers
     * are released and the context reference is dropped. Dropping the context makes later
     * callbacks return at their context check and lets initAdapter run again. sMainHandler is left
     * in place, so messages already queued on it are still dispatched.
     */
    public void disconnect() {

        Log.e(TAG, "Call disconnect.");

        synchronized (mInstanceLock) {

            mInstance = null;

            if (sWorkHandler != null) {
                sWorkHandler.getLooper().quit();
                sWorkHandler = null;
            }
        }

        // preRelease runs before the peer connection closes, while disconnectFromRoom waits until
        // after it.
        if (appRtcClient != null) {
            appRtcClient.preRelease();
        }

        remoteProxyRenderer.setTarget(null);
        remoteSinks.clear();

        if (peerConnectionClient != null) {
            Log.i(TAG, "Close peer connection client.");
            peerConnectionClient.close();
            Log.i(TAG, "Close peer connection client end.");
            peerConnectionClient = null;
        }

        if (appRtcClient != null) {
            Log.i(TAG, "Disconnect signal server.");
            appRtcClient.disconnectFromRoom();
            Log.i(TAG, "Disconnect signal server end.");
            appRtcClient = null;
        }

        renderRelease();

        if (mContextRef != null) {
            mContextRef.clear();
            mContextRef = null;
        }

        Log.e(TAG, "Call disconnect end.");

    }

    private void renderRelease() {
        if (mSurfaceRenderer != null) {
            mSurfaceRenderer.release();
            mSurfaceRenderer = null;
        }

        if (mTextureRenderer != null) {
            mTextureRenderer.release();
            mTextureRenderer = null;
        }
    }

    /**
     * Does nothing once the context is gone; otherwise the text reaches onRtcError through
     * MSG_REPORT_ERROR.
     */
    private void reportError(final String error) {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        if (appContext == null) {
            Log.i(TAG, "Fatal error: context is null when reportError.");
            return;
        }

        processRunOnUiThread(MSG_REPORT_ERROR, error, null);
    }

    /**
     * Does nothing once the context is gone; otherwise the text reaches onConnectFailed, or
     * reportError when no streamer callback is set.
     */
    private void connectFailedInternal(final String error) {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        if (appContext == null) {
            Log.i(TAG, "Fatal error: context is null when connectFailedInternal.");
            return;
        }

        processRunOnUiThread(MSG_CONNECT_FAILED_INTERNAL, error, null);
    }

    /**
     * Records the start time that onConnected measures against, then asks the signaling client to
     * join the room; a join failure is reported, not thrown.
     */
    private void startCall() {
        callStartedTimeMs = System.currentTimeMillis();

        try {
            appRtcClient.connectToRoom(roomConnectionParameters);
        } catch (Exception e) {
            throwExceptionMsg("connectToRoom-->" + ExceptionUtils.toString(e));
            return;
        }
    }

    // AppRTCClient.SignalingEvents
    @Override
    public void onConnectedToRoom(final List<PeerConnection.IceServer> iceServers) {

        // Each signaling and peer callback first checks the context and reads sWorkHandler once
        // into a local. That way the null check and the post use the same handler, even if
        // disconnect nulls the field in between.
        Context appContext = mContextRef == null ? null : mContextRef.get();
        Handler workHandler = sWorkHandler;
        if (appContext == null || workHandler == null) {
            Log.i(TAG, "Fatal error: context is null when onConnectedToRoom.");
            return;
        }

        // The peer connection is created on the worker thread, using the shared remote sink list.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // When the global config says to drop client candidates for this room id, an
                    // empty ICE server list is passed instead of the one from the room.
                    if (HmRtcGlobalConfig.dropClientCandidate(mRoomId)) {
                        peerConnectionClient.createPeerConnection(remoteSinks, new ArrayList<PeerConnection.IceServer>());
                    } else {
                        peerConnectionClient.createPeerConnection(remoteSinks, iceServers);
                    }
                } catch (Exception e) {
                    throwExceptionMsg("onConnectedToRoomInternal-->"
                            + ExceptionUtils.toString(e));
                }
            }
        });

        // The worker post and this main-thread notice run on different threads, so their relative
        // order is not fixed.
        processRunOnUiThread(MSG_ON_CONNECT_ROOM, iceServers, null);
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        Handler workHandler = sWorkHandler;
        if (appContext == null || workHandler == null) {
            Log.i(TAG, "Fatal error: context is null when onRemoteDescription.");
            return;
        }

        // The remote SDP is applied on the worker, and the notice that follows lets the streamer
        // callback see the same SDP on the main thread.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    peerConnectionClient.setRemoteDescription(sdp);
                } catch (Exception e) {
                    throwExceptionMsg("onRemoteDescription-->" + ExceptionUtils.toString(e));
                    return;
                }
            }
        });

        processRunOnUiThread(MSG_ON_REMOTE_DESCRIPTION, sdp, null);
    }

    @Override
    public void onThrowSignalExceptionMsg(String msg) {
        throwExceptionMsg(msg);
    }

    @Override
    public void onReportEvent(String key, String extra) {
        CountlyUtil.recordEvent(key, extra);
    }

    /**
     * Reuses the ordinary disconnect path with an empty reason. That reason matches neither
     * failure name checked in the main handler, so the user gets onDisconnect; msg is not used.
     */
    @Override
    public void forceDisconnectRTC(String msg) {
        /**
         * 先走同一个流程 */
        onDisconnected("");
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        Handler workHandler = sWorkHandler;
        if (appContext == null || workHandler == null) {
            Log.i(TAG, "Fatal error: context is null when onRemoteIceCandidate.");
            return;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A candidate that arrives before createConnect has built the client is
                    // reported as an exception message, while candidate removals in the same
                    // situation are only logged.
                    if (peerConnectionClient == null) {
                        Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                        throwExceptionMsg("onRemoteIceCandidate-->peerConnectionClient is null");
                        return;
                    }
                    peerConnectionClient.addRemoteIceCandidate(candidate);
                } catch (Exception e) {
                    throwExceptionMsg("onRemoteIceCandidate-->" + ExceptionUtils.toString(e));
                    return;
                }

            }
        });

        processRunOnUiThread(MSG_ON_REMOTE_ICE_CANDIDATE, candidate, null);
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        Handler workHandler = sWorkHandler;
        if (appContext == null || workHandler == null) {
            Log.i(TAG, "Fatal error: context is null when onRemoteIceCandidatesRemoved.");
            return;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (peerConnectionClient == null) {
                        Log.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                        return;
                    }
                    peerConnectionClient.removeRemoteIceCandidates(candidates);
                } catch (Exception e) {
                    throwExceptionMsg("onRemoteIceCandidateRemoved-->" + ExceptionUtils.toString(e));
                    return;
                }
            }
        });

        processRunOnUiThread(MSG_ON_REMOTE_ICE_CANDIDATES_REMOVED, candidates, null);
    }

    /**
     * Unlike the other callbacks, this one calls the streamer callback directly on the calling
     * thread, with no context check.
     */
    @Override
    public void onChannelClose() {
        if (mStreamerCallback != null) {
            mStreamerCallback.onSignalDisconnected();
        }
    }

    @Override
    public void onChannelError(final String description) {

        // Only a "connect_error" channel error becomes a connect failure; any other description
        // goes through reportError to onRtcError.
        if ("connect_error".equals(description)) {
            Context appContext = mContextRef == null ? null : mContextRef.get();
            if (appContext == null) {
                Log.i(TAG, "Fatal error: context is null when onChannelError.");
                return;
            }

            processRunOnUiThread(MSG_ON_CHANNEL_ERROR, description, null);
        } else {
            reportError(description);
        }
    }

    @Override
    public void onChannelConnectStatus(String status) {
        Context appContext = mContextRef == null ? null : mContextRef.get();
        if (appContext == null) {
            Log.i(TAG, "Fatal error: context is null when onChannelConnectStatus.");
            return;
        }

        processRunOnUiThread(MSG_ON_CHANNEL_CONNECT_STATUS, status, null);
    }

    @Override
    public void onChannelConnected() {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        Handler workHandler = sWorkHandler;
        if (appContext == null || workHandler == null) {
            Log.i(TAG, "Fatal error: context is null when onChannelConnected.");
            return;
        }

        // The join message is sent only when a peer connection client exists and ICE is not
        // already connected; each refusal is reported as an exception message.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (peerConnectionClient == null) {
                        onThrowPeerExceptionMsg("Fatal error: peerConnectionClient is null when send join msg.");
                        return;
                    }
                    if (peerConnectionClient.isICEConnected()) {
                        onThrowPeerExceptionMsg("Fatal error: Send join on CONNECTED state.");
                        return;
                    }
                    if (appRtcClient != null) {
                        appRtcClient.sendJoinMsgToRoom();
                    } else {
                        onThrowPeerExceptionMsg("Fatal error: appRtcClient is null when send join msg.");
                    }
                } catch (Exception e) {
                    throwExceptionMsg("onChannelConnected-->" + ExceptionUtils.toString(e));
                    return;
                }
            }
        });

        processRunOnUiThread(MSG_ON_CHANNEL_CONNECTED, null, null);
    }

    @Override
    public void onChannelSendMessage(String to, String type, JSONObject jsonMessage) {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        if (appContext == null) {
            Log.i(TAG, "Fatal error: context is null when onChannelSendMessage.");
            return;
        }

        // to and type travel in the message's Bundle under the two key constants, and the JSON
        // body travels as msg.obj.
        Bundle data = new Bundle();
        data.putString(ON_CHANNEL_SEND_MESSAGE_TO, to);
        data.putString(ON_CHANNEL_SEND_MESSAGE_TYPE, type);

        processRunOnUiThread(MSG_ON_CHANNEL_SEND_MESSAGE, jsonMessage, data);
    }

    /**
     * Only the main-thread onCreateAnswer callback follows from here; the answer itself is sent to
     * the room in onLocalDescriptionSet.
     */
    @Override
    public void onLocalDescriptionCreated(SessionDescription sdp) {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        if (appContext == null) {
            Log.i(TAG, "Fatal error: context is null when callbackCreateAnswer.");
            return;
        }

        processRunOnUiThread(MSG_ON_LOCAL_DESCRIPTION_CREATED, sdp, null);
    }

    @Override
    public void onLocalDescriptionSet(final SessionDescription sdp) {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        Handler workHandler = sWorkHandler;
        if (appContext == null || workHandler == null) {
            Log.i(TAG, "Fatal error: context is null when onLocalDescription.");
            return;
        }

        // Once the local description is applied, the worker sends it as the answer SDP through the
        // signaling client, if one still exists.
        workHandler.post(new Runnable() {

            @Override
            public void run() {
                if (appRtcClient != null) {
                    try {
                        appRtcClient.sendAnswerSdp(sdp);
                    } catch (Exception e) {
                        throwExceptionMsg("sendAnswerSdp-->" + ExceptionUtils.toString(e));
                        return;
                    }
                }
            }
        });

        processRunOnUiThread(MSG_ON_LOCAL_DESCRIPTION_SET, sdp, null);
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        Handler workHandler = sWorkHandler;
        if (appContext == null || workHandler == null) {
            Log.i(TAG, "Fatal error: context is null when onIceCandidate.");
            return;
        }

        workHandler.post(new Runnable() {

            @Override
            public void run() {
                if (appRtcClient != null) {
                    try {
                        // Candidates for which isHostGenaration is true stay local and are not
                        // sent to the room.
                        if (candidate.isHostGenaration()) {
                            Log.i(TAG, "Ignore this Local Candidate, don't send to ROM.");
                            return;
                        }

                        appRtcClient.sendLocalIceCandidate(candidate);
                    } catch (Exception e) {
                        throwExceptionMsg("sendLocalIceCandidate-->" + ExceptionUtils.toString(e));
                        return;
                    }
                }
            }
        });

        processRunOnUiThread(MSG_ON_ICE_CANDIDATE, candidate, null);
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        Handler workHandler = sWorkHandler;
        if (appContext == null || workHandler == null) {
            Log.i(TAG, "Fatal error: context is null when onIceCandidatesRemoved.");
            return;
        }

        workHandler.post(new Runnable() {

            @Override
            public void run() {
                if (appRtcClient != null) {
                    try {
                        appRtcClient.sendLocalIceCandidateRemovals(candidates);
                    } catch (Exception e) {
                        throwExceptionMsg("sendLocalIceCandidateRemovals-->" + ExceptionUtils.toString(e));
                        return;
                    }
                }
            }
        });

        processRunOnUiThread(MSG_ON_ICE_CANDIDATES_REMOVED, candidates, null);
    }

    /**
     * Marks playback, stores the time since startCall as the net time, then turns on stats every
     * STAT_CALLBACK_PERIOD ms on the worker. For example, a call started at T and connected at T +
     * 850 stores 850. The flag and the net time are set before the context check, so they change
     * even after disconnect.
     */
    @Override
    public void onConnected() {

        isPlaying = true;

        final long delta = System.currentTimeMillis() - callStartedTimeMs;

        mFrameDelayInfo.setNetTime(delta);

        Context appContext = mContextRef == null ? null : mContextRef.get();
        Handler workHandler = sWorkHandler;
        if (appContext == null || workHandler == null) {
            Log.i(TAG, "Fatal error: context is null when onConnected.");
            return;
        }

        workHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
                } catch (Exception e) {
                    throwExceptionMsg("onConnected-->" + ExceptionUtils.toString(e));
                    return;
                }
            }
        });

        processRunOnUiThread(MSG_ON_CONNECTED, null, null);
    }

    @Override
    public void onReConnected() {
        CountlyUtil.recordEvent("13451");
    }

    @Override
    public void onIceConnected() {
    }

    /**
     * Forwards the reason to the main handler, which decides from it whether onDisconnect is
     * called.
     */
    @Override
    public void onDisconnected(String reason) {

        Context appContext = mContextRef == null ? null : mContextRef.get();
        if (appContext == null) {
            Log.i(TAG, "Fatal error: context is null when onDisconnected.");
            return;
        }

        processRunOnUiThread(MSG_ON_DISCONNECTED, reason, null);
    }

    @Override
    public void onIceDisconnected() {
    }

    /**
     * Reads only ssrc reports whose fourth value equals "video", and maps each named value into
     * mFrameDelayInfo. Numbers are parsed from the report strings, so a non-numeric value throws
     * out of this method and the rest of that pass is skipped.
     */
    private void parseStateIntoDelayInfo(StatsReport[] reports) {
        if (reports == null) {
            return;
        }
        for (StatsReport report : reports) {
            if ("ssrc".equals(report.type) && "video".equals(report.values[3].value)) {
                for (StatsReport.Value value : report.values) {
                    switch (value.name) {
                        case "googRenderDelayMs":
                            mFrameDelayInfo.setRenderTime(Integer.parseInt(value.value));
                            break;
                        case "googTargetDelayMs":
                            mFrameDelayInfo.setTargetDelay(Long.parseLong(value.value));
                            break;
                        case "googDecodeMs":
                            mFrameDelayInfo.setDecodeTime(Integer.parseInt(value.value));
                            break;
                        case "googJitterBufferMs":
                            mFrameDelayInfo.setJitterBuffer(Long.parseLong(value.value));
                            break;
                        case "googCurrentDelayMs":
                            mFrameDelayInfo.setDelayTime(Long.parseLong(value.value));
                            // The current delay is also copied into the now-delay field.
                            mFrameDelayInfo.setNowDelayTime(mFrameDelayInfo.getDelayTime());
                            break;
                        case "googNacksSent":
                            mFrameDelayInfo.setNacksSent(Long.parseLong(value.value));
                            break;
                        case "googFrameRateReceived":
                            mFrameDelayInfo.setFrameRateOutput(Long.parseLong(value.value));
                            break;
                        // Width and height each trigger the one-shot resolution check, which fires
                        // once both are nonzero. For example, width 1280 with height still 0
                        // waits, and the later height 720 fires it.
                        case "googFrameWidthReceived":
                            mFrameDelayInfo.setFrameWidthReceived(Long.parseLong(value.value));

                            receiveFrameWidth(mFrameDelayInfo.getFrameWidthReceived());

                            break;
                        case "googFrameHeightReceived":
                            mFrameDelayInfo.setFrameHeightReceived(Long.parseLong(value.value));

                            receiveFrameHeigh(mFrameDelayInfo.getFrameHeightReceived());

                            break;
                        case "framesDecoded":
                            mFrameDelayInfo.setReciveFrameCount(Integer.parseInt(value.value));
                            break;
                        case "googFrameRateDecoded":
                            mFrameDelayInfo.setFrameRateDecode(Long.parseLong(value.value));
                            break;
                        // This output frame rate is the value onPeerConnectionStatsReady reports
                        // as onFps.
                        case "googFrameRateOutput":
                            mFrameDelayInfo.setGameFps(Integer.parseInt(value.value));
                            break;
                        /*
                            bitrate is calculated here from the bytes received since the last stats callback
                        */
                        case "bytesReceived":
                            long bytesReceived = Long.parseLong(value.value);
                            mFrameDelayInfo.setBytesReceived(bytesReceived);

                            // With a 1000 ms period the divisor is 1000 / 1000 = 1, so the bitrate
                            // is simply the byte difference from the stored last count, e.g.
                            // 250000 - 125000 = 125000.
                            long bitRate = (bytesReceived - mFrameDelayInfo.getLastBytesReceived()) / (STAT_CALLBACK_PERIOD / 1000);
                            mFrameDelayInfo.setBitrate(bitRate);
                            break;
                        case "packetsReceived":
                            mFrameDelayInfo.setPacketsReceived(Long.parseLong(value.value));
                            break;
                        case "packetsLost":
                            mFrameDelayInfo.setPacketsLost(Long.parseLong(value.value));
                            break;
                        case "googContentType":
                            mFrameDelayInfo.setContentType(value.value);
                            break;
                        case "googCodecName":
                            // An empty name, or one equal to "unknow" in any case, is skipped, so
                            // a previously stored name stays.
                            if (TextUtils.isEmpty(value.value) || "unknow".equals(value.value.toLowerCase())) {
                                break;
                            }
                            mFrameDelayInfo.setCodecName(value.value);
                            break;
                        case "codecImplementationName":
                            if (TextUtils.isEmpty(value.value) || "unknow".equals(value.value.toLowerCase())) {
                                break;
                            }
                            mFrameDelayInfo.setCodecImplementationName(value.value);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {

        // Parsing holds the HmFrameDelayInfo monitor. The player callbacks below run on the
        // calling thread after it is released, not through the main handler.
        synchronized (mFrameDelayInfo) {
            parseStateIntoDelayInfo(reports);
        }

        if (mPlayerCallback != null) {

            mPlayerCallback.onBitrate(mFrameDelayInfo.getBitrate());

            mPlayerCallback.onFps(mFrameDelayInfo.getGameFps());

            mPlayerCallback.onFrameDecode(mFrameDelayInfo.getDecodeTime());
        }
    }

    /**
     * The RTCStatsReport path only updates the round-trip time and fires no callback.
     */
    @Override
    public void onPeerConnectionStatsReady(RTCStatsReport report) {
        parseRTCStatsReport(report);
    }

    /**
     * ICE and peer connection failures become connect failures; any other description is a plain
     * RTC error.
     */
    @Override
    public void onPeerConnectionError(final String description) {

        Log.d(TAG, "==HmRtcAdapter->onPeerConnectionError");

        if ("ICE_CONNECTION_FAILED".equals(description)) {
            connectFailedInternal(description);
        } else if ("PEER_CONNECTION_FAILED".equals(description)) {
            connectFailedInternal(description);
        } else {
            reportError(description);
        }
    }

    /**
     * SDP errors are treated as connect failures.
     */
    @Override
    public void onSDPError(String description) {
        connectFailedInternal(description);
    }

    @Override
    public void onThrowPeerExceptionMsg(String msg) {
        throwExceptionMsg(msg);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Called from createConnect, so a new stream can fire the resolution callback again.
     */
    public void resetStreamInfo() {
        mFrameWidth = 0;
        mFrameHeigh = 0;

        isCalled = false;
    }

    /**
     * Takes the first candidate-pair entry that has currentRoundTripTime and converts it from
     * seconds to milliseconds, e.g. 0.042 becomes 42. An entry whose value does not parse is
     * skipped and the search continues.
     */
    private void parseRTCStatsReport(RTCStatsReport report) {

        for (RTCStats stats : report.getStatsMap().values()) {
            if ("candidate-pair".equals(stats.getType())
                    && stats.getMembers().containsKey("currentRoundTripTime")) {
                Object currentRoundTripTimeObj = stats.getMembers().get("currentRoundTripTime");
                try {
                    long rttLong = (long) (Double.parseDouble(currentRoundTripTimeObj.toString()) * 1000);
                    mFrameDelayInfo.setCurrentRoundTripTime(rttLong);
                } catch (NumberFormatException ignored) {
                    continue;
                }
                break;
            }
        }
    }

    private void receiveFrameWidth(long frameWidth) {
        mFrameWidth = frameWidth;

        callbackFrameResolution();
    }

    private void receiveFrameHeigh(long frameHeight) {
        mFrameHeigh = frameHeight;

        callbackFrameResolution();
    }

    /**
     * only call back one time
     */
    private void callbackFrameResolution() {
        // isCalled latches before the context check, so a callback lost to a cleared context is
        // not retried until resetStreamInfo.
        if (mFrameWidth != 0 && mFrameHeigh != 0 && mPlayerCallback != null && !isCalled) {
            Log.i(TAG, "Fast resolution-> " + mFrameWidth + " * " + mFrameHeigh);

            isCalled = true;
            Context appContext = mContextRef == null ? null : mContextRef.get();
            if (appContext == null) {
                Log.i(TAG, "Fatal error: context is null when callbackFrameResolution.");
                return;
            }

            processRunOnUiThread(MSG_CALLBACK_FRAME_RESOLUTION, null, null);
        }
    }

    /**
     * Public, so it can also be reached reflectively through nativeCallbackDirectly; its messages
     * end at onCatchExceptionMsg on the main thread.
     */
    public void throwExceptionMsg(String msg) {
        Context appContext = mContextRef == null ? null : mContextRef.get();
        if (appContext == null) {
            Log.i(TAG, "Fatal error: context is null when throwExceptionMsg.");
            return;
        }

        processRunOnUiThread(MSG_THROW_EXCEPTION_MSG, msg, null);
    }

    /**
     * Sink that forwards frames to a swappable target. onFrame reads the field once into a local,
     * so a concurrent setTarget(null) cannot null it between the check and the call.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        // Drop the frame if target is null.
        public void onFrame(VideoFrame videoFrame) {
            VideoSink target = this.target;
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(videoFrame);
        }

        public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * Worker-thread task that looks up a public method of the current instance taking one String
     * and invokes it with the stored parameter.
     */
    static class HmCallbackRunnable implements Runnable {

        private String mMethodName;
        private String mParam;

        public HmCallbackRunnable(String methodName, String param) {
            mMethodName = methodName;
            mParam = param;
        }

        @Override
        public void run() {
            // The lock is held for the whole call, so disconnect waits until the invocation
            // finishes instead of clearing mInstance midway.
            synchronized (mInstanceLock) {

                try {
                    if (mInstance != null) {
                        // getMethod finds public methods only, such as onIDRArrived or
                        // onRtcNativeWarning. A missing method raises NoSuchMethodException, and
                        // an exception inside the target arrives wrapped in
                        // InvocationTargetException; both are reported by the catch below.
                        Method method = mInstance.getClass().getMethod(mMethodName, Class.forName("java.lang.String"));

                        if (method == null) {
                            mInstance.throwExceptionMsg("Exception, method: " + mMethodName + " is not implement.");
                            return;
                        }

                        method.invoke(mInstance, mParam);

                    } else {
                        Log.e(TAG, "HmRtcAdapter instance is null, quit this runnable.");
                    }
                } catch (Exception e) {
                    mInstance.throwExceptionMsg("Exception, call: " + mMethodName + ", " + e.toString());
                }
            }
        }
    }

    public static void setCountlyEventRecorderCallback(HmCountlyEventRecorderCallback callback) {
        sgCountlyEventRecorderCallback = callback;
    }

    public static boolean isCountlyEventRecorderCallbackSet() {
        if (sgCountlyEventRecorderCallback != null) {
            return true;
        }
        return false;
    }

    /**
     * Encodes param1 as UTF-8 URL text and passes the type as its decimal string, so type 5
     * becomes "5". A null param1 stays null, and nothing happens without a recorder.
     */
    public static void recordCountlyEvent(int type, String param1) {
        try {
            if (sgCountlyEventRecorderCallback != null) {
                param1 = param1 != null ? URLEncoder.encode(param1, "utf-8") : null;
                sgCountlyEventRecorderCallback.recordCountlyEvent("" + type, param1);
            }
        } catch (Exception e) {
            Log.e(TAG, "recordCountlyEvent got Exception: " + e.toString());
        }
    }

    /**
     * Static entry for native code. It queues a reflective call on the worker for the current
     * instance, or logs and drops it when there is no worker, either because initAdapter has not
     * run or because disconnect has cleared it.
     */
    public static void nativeCallbackDirectly(String methodName, String param) {

        synchronized (mInstanceLock) {

            if (sWorkHandler == null) {
                Log.e(TAG, "Adapter was not init or disconnected.");
                return;
            }

            sWorkHandler.post(new HmCallbackRunnable(methodName, param));
        }
    }

    /**
     * timeMs must be a decimal number, or Long.parseLong throws. The event is recorded before the
     * callback check, so it is logged even without a player callback. When reached through
     * nativeCallbackDirectly, the player callback runs on the worker thread.
     */
    public void onIDRArrived(String timeMs) {
        CountlyUtil.recordEvent("13248", "Time: " + timeMs);

        if (mPlayerCallback == null) {
            return;
        }

        mPlayerCallback.onIDRArrived(Long.parseLong(timeMs));
    }

    public void onIDRDecoded(String timeMs) {
        CountlyUtil.recordEvent("13249", "Time: " + timeMs);

        if (mPlayerCallback == null) {
            return;
        }

        mPlayerCallback.onIDRDecoded(Long.parseLong(timeMs));
    }

    /**
     * Unlike the arrival and decode hooks, this one records no event.
     */
    public void onIDRRendered(String timeMs) {
        if (mPlayerCallback == null) {
            return;
        }

        mPlayerCallback.onIDRRendered(Long.parseLong(timeMs));
    }

    public void onRtcNativeWarning(String warning) {
        CountlyUtil.recordEvent("12200", warning);
    }

    /**
     * False before createConnect and after disconnect; otherwise the client's ICE state decides.
     */
    public boolean isConnected() {
        if (peerConnectionClient == null) {
            return false;
        }

        return peerConnectionClient.isICEConnected();
    }

    /**
     * Requires initAdapter to have created sMainHandler. payload and data may be null. Only
     * MSG_ON_CHANNEL_SEND_MESSAGE reads data.
     */
    private void processRunOnUiThread(int msgCode, Object payload, Bundle data) {
        // Because sMainHandler is static, a message from any adapter is dispatched by the handler
        // of the most recently initialised one.
        Message msg = sMainHandler.obtainMessage(msgCode);
        msg.obj = payload;
        msg.setData(data);
        sMainHandler.sendMessage(msg);
    }

    /**
     * Implemented by the host to receive events from recordCountlyEvent, with both values as
     * strings.
     */
    public interface HmCountlyEventRecorderCallback {
        public void recordCountlyEvent(String type, String param1);
    }
}
