package com.privilin.hmcp.business;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.ActionInfo;
import com.privilin.hmcp.beans.BaseResult;
import com.privilin.hmcp.beans.CheckCloudServiceResult;
import com.privilin.hmcp.beans.ClientInfo;
import com.privilin.hmcp.beans.CloudFileConfig;
import com.privilin.hmcp.beans.CommonMeta;
import com.privilin.hmcp.beans.ConfigureResult;
import com.privilin.hmcp.beans.ContronParameters;
import com.privilin.hmcp.beans.ContronResult;
import com.privilin.hmcp.beans.DeviceIdParameters;
import com.privilin.hmcp.beans.DeviceIdResult;
import com.privilin.hmcp.beans.DeviceInfo;
import com.privilin.hmcp.beans.GetCloudServiceParameters;
import com.privilin.hmcp.beans.GetCloudServiceParametersV2;
import com.privilin.hmcp.beans.GetCloudServiceResult;
import com.privilin.hmcp.beans.GetCloudServiceResult2;
import com.privilin.hmcp.beans.IParameter;
import com.privilin.hmcp.beans.IntentExtraData;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.IntroVideoInfo;
import com.privilin.hmcp.beans.LivingParameters;
import com.privilin.hmcp.beans.LivingResult;
import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.beans.MessagePayload;
import com.privilin.hmcp.beans.MessageServerInfo;
import com.privilin.hmcp.beans.NetTestData;
import com.privilin.hmcp.beans.PinCodeParameters;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.PostJson;
import com.privilin.hmcp.beans.RequestCheckPlayingGame;
import com.privilin.hmcp.beans.RequestConfigure;
import com.privilin.hmcp.beans.RequestReleaseCid;
import com.privilin.hmcp.beans.RequestReleaseCidResult;
import com.privilin.hmcp.beans.RequestSaveGame;
import com.privilin.hmcp.beans.RequestSaveGameResult;
import com.privilin.hmcp.beans.RequestSpecialInfo;
import com.privilin.hmcp.beans.RequestUpdataUID;
import com.privilin.hmcp.beans.RequestUpdataUIDResult;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.ResponseSpecialInfo;
import com.privilin.hmcp.beans.RetryErrorcodeConfig;
import com.privilin.hmcp.beans.StopServiceParameters;
import com.privilin.hmcp.beans.StopServiceResult;
import com.privilin.hmcp.beans.SwitchInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.beans.UserInfo2;
import com.privilin.hmcp.beans.WebSocketConfig;
import com.privilin.hmcp.cloud.CloudFileManager;
import com.privilin.hmcp.enums.ErrorType;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.OnConfigListener;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnGameIsAliveListener;
import com.privilin.hmcp.listeners.OnGetContronResultListener;
import com.privilin.hmcp.listeners.OnGetPublicIPV4Listener;
import com.privilin.hmcp.listeners.OnGetResolutionsCallBackListener;
import com.privilin.hmcp.listeners.OnIdcQueryCallBackListener;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnSaveGameCallBackListener;
import com.privilin.hmcp.listeners.OnSpeedTestCallBackListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.listeners.OnVolleyListener;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.ConnectivityCheck;
import com.privilin.hmcp.utils.CountDownUtil;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.CryptoUtils;
import com.privilin.hmcp.utils.DataUtils;
import com.privilin.hmcp.utils.DnsManager;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.NetTestUtil;
import com.privilin.hmcp.utils.NetworkUtil;
import com.privilin.hmcp.utils.SpeedGather;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.utils.ping.PingManager;
import com.privilin.hmcp.utils.ping.PingPara;
import com.privilin.hmcp.websocket.WebSocketConnection;
import com.privilin.hmcp.widgets.HmcpVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.privilin.HmRtcGlobalConfig;

/**
 * mContext and mPlayerListener, used throughout, come from BaseManager. Most state is kept in
 * instance fields that requests read when they are built and that response listeners overwrite, so
 * the order of calls matters. One example: mCloudId must be set before getCloudService,
 * updateGameUID or stopCloudService can do useful work.
 */
public class HmcpRequestManager extends BaseManager implements IHmcpRequest {

    private static final String TAG = "HmcpRequestManager";
    /**
     * Keys of the error JSON built by getJsonObject and passed to the SAAS listener as an
     * onResponse type-3 payload.
     */
    public static final String JSON_TAG_ERROR_CODE = "errorCode";
    public static final String JSON_TAG_ERROR_MESSAGE = "errorMsg";
    public static final String JSON_TAG_STATE_CHANGE_REASON = "stateChangeReason";

    /**
     * Null when the instance was built with the init-callback constructor. Code that touches the
     * websocket either checks it for null or runs only after an access URL was obtained.
     */
    protected IWebSocket mWebSocketManager;
    /**
     * Created lazily by getVolleyManager and dropped by quitVolleyManager after a stop request
     * finishes. Methods that read the field directly depend on it still being set.
     */
    protected IVolley mVolleyManager;
    protected OnHmcpSaasRequestListener mSaasListener;
    /**
     * AES key used for the three encrypted payloads of each request. getPostJson picks it
     * according to the action id, and action ids outside its two lists reuse whatever key was set
     * last.
     */
    private String mPasswordKey;
    /**
     * Random 16-character string created on the first getPostJson call and reused for the lifetime
     * of this object. It is sent as the request's randomKey for the actions that do not use the
     * cloud id.
     */
    private String mRandomKey;
    private DeviceInfo mDeviceInfo;                                   // 设备信息
    private ClientInfo mClientInfo;                                   // 客户端信息
    private UserInfo mUserInfo;                                     // 用户信息
    /**
     * Copy of the user's id, token, level and type that is sent inside request bodies. setUserInfo
     * rebuilds it, and updateGameUID replaces it after a successful UID change.
     */
    private UserInfo2 mUserInfo2;
    /**
     * Null or empty means no cloud instance is held. getCloudService and stopCloudService return
     * early in that case, and notifyRetryPromptListener and concatErrorCode append the id to error
     * codes only when it is present.
     */
    protected String mCloudId;
    protected String mChannelId, mAccessKeyId, mDeviceId;
    private MessageServerInfo mMessageServerInfo;

    protected String mCToken;
    private String mAppChannel;
    private String mSecretKey;
    private String mAppName, mExtraId;
    private int mAppId;
    protected String mSignature;
    protected String mAccessURL;
    private ScreenOrientation mOrientation;
    /**
     * Attempt counter. It is incremented by getDeviceId and reset to 0 whenever a retry prompt is
     * shown, when the network or access permission is missing, and after a successful instance
     * application.
     */
    protected int mRequestTime;
    protected String mResolutionID;
    /**
     * Tracks whether the access websocket is up. It is set by the connect callback and cleared on
     * an unexpected disconnect.
     */
    protected boolean isAccessWebSocketConnected;
    private int mPlayTime, mPriority;
    private String mConfigInfo;
    private int mBitRate;
    protected OnInitCallBackListener mCallBack;
    private int mNoInputLimitTime;
    /**
     * Last opType and confirm passed to getCloudService. setAuthUrl appends them to the reporting
     * URL for action 201 only.
     */
    private int opType;
    private int confirm;
    /**
     * Passed to connect2Access after an instance or control grant. It is not reassigned in this
     * class, so those calls pass 0.
     */
    private int currentOPType = 0;
    /**
     * Base reporting URL that setAuthUrl extends with request details. initData chooses it from
     * HmcpManager or falls back to a built-in default.
     */
    private String saasAuthUrl;
    private String mAction;
    private int mComponentType;
    private boolean mIsAllowCompatibleIPV6;
    private String mComponentName;
    /**
     * Cache key for the stored cloud id: the user id, app name, access key id and app channel
     * concatenated with no separators.
     */
    private StringBuilder cidKeyBuilder;
    /**
     * Package name of the last configuration or resolution request. It is added to the reporting
     * URL as "p" and copied into each net test record.
     */
    private String packageName = "";
    private int mViewResolutionWidth;
    private int mViewResolutionHeight;
    /**
     * Flattened configuration values (set data, interactive talk info and switch states) keyed by
     * name. It stays null until a configuration result is handled, and speedTest checks it before
     * reading bandwidth-test settings.
     */
    HashMap<String, String> mMetaMap = null;
    private String mUserDeviceInfo;
    private String streamType;
    private boolean mSeiEnable = false;
    private FileDownloadUtil mFileDownloadUtil;

    /**
     * Extra intent data forwarded unchanged as extraData in the instance application.
     */
    private IntentExtraData mExtraData;
    /**
     * Shared across instances. stopCloudService sends it (with negative values raised to 0) and
     * then resets it to 0, so each value is used by at most one stop request.
     */
    public static int mArchiveMinSeconds;

    @Override
    public void setResolutionID(String resolutionID) {
        this.mResolutionID = resolutionID;
    }

    @Override
    public void isAllowConnect2Access(boolean value) {
        this.isAllowConnect2Access = value;
    }

    /**
     * Builds a manager that drives the given websocket. mCallBack stays null, so
     * notifyInitListener only logs. initConfigInfo runs before initData because initData copies
     * the access key and channel id into the client info.
     */
    public HmcpRequestManager(Context context, OnHmcpSaasRequestListener saasListener, IWebSocket webSocketImpl) {
        super(context);
        this.mSaasListener = saasListener;
        initConfigInfo();
        initData(webSocketImpl);
    }

    /**
     * Builds a manager with no websocket, used for initialisation requests such as getDeviceId
     * whose results go to the init callback. Because mWebSocketManager is null, the websocket
     * settings in handleConfigureMetaInfo are skipped.
     */
    public HmcpRequestManager(Context context, OnHmcpSaasRequestListener saasListener, OnInitCallBackListener onInitCallBackListener) {
        super(context);
        this.mCallBack = onInitCallBackListener;
        this.mSaasListener = saasListener;
        initConfigInfo();
        initData(null);
    }

    @Override
    public void setExtraData(IntentExtraData extraData) {
        LogUtils.i(TAG, "IntentExtraData extraData = " + extraData);
        this.mExtraData = extraData;
    }

    /**
     * Resolves the access key id and channel id. Values cached in CountlyUtil are preferred;
     * otherwise the app's manifest meta-data is read and the result is cached back. If either
     * value is still missing, a RuntimeException is thrown, so construction fails without them.
     */
    protected void initConfigInfo() {
        // AccessKey和ChannelID一同检查
        if(!TextUtils.isEmpty(CountlyUtil.mAccessKey) && !TextUtils.isEmpty(CountlyUtil.mChannelId)){
            mAccessKeyId = CountlyUtil.mAccessKey;
            mChannelId = CountlyUtil.mChannelId;
        }else {
            String pkgName = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo appInfo;
            try {
                appInfo = pm.getApplicationInfo(pkgName,
                        PackageManager.GET_META_DATA);
                // If the manifest has no meta-data bundle, the getString call throws. The
                // exception is caught here, leaving both ids null, and the checks below then
                // throw.
                Bundle meta = appInfo.metaData;
                mAccessKeyId = meta.getString(ACCESS_KEY_ID);
                mChannelId = meta.getString(CHANNEL_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CountlyUtil.mAccessKey = mAccessKeyId;
            CountlyUtil.mChannelId = mChannelId;
        }
        if (mChannelId == null || mChannelId.isEmpty()) {
            throw new RuntimeException(mContext.toString()
                    + " Must specify Channel ID");
        }
        if (mAccessKeyId == null || mAccessKeyId.isEmpty()) {
            throw new RuntimeException(mContext.toString()
                    + " Must specify Access Key ID");
        }

    }

    protected VolleyManager getVolleyManager(Context context) {
        if (mVolleyManager != null) {
            return (VolleyManager) mVolleyManager;
        }
        return (VolleyManager) (mVolleyManager = new VolleyManager(context));
    }

    /**
     * Creates the volley manager, stores the websocket and fills the client info that every
     * request encrypts. The device id is loaded from preferences with "0" as the default, and
     * getPostJson refuses non-exempt requests while it is still "0".
     */
    protected void initData(IWebSocket webSocket) {
        mVolleyManager = getVolleyManager(mContext);
        this.mWebSocketManager = webSocket;
        mDeviceInfo = ConfigUtil.getDeviceInfo(mContext);
        mClientInfo = new ClientInfo();
        mClientInfo.accessKeyId = mAccessKeyId;
        mClientInfo.clientPkgName = mContext.getPackageName();
        mClientInfo.sdkVersion = ConfigUtil.getVersion();
        mClientInfo.channelId = mChannelId;
        mDeviceId = DataUtils.getSharedInstance(mContext).getPreferences(KEY_PREFERENCE_DID, "0");

        // An auth URL configured on HmcpManager overrides the built-in reporting endpoint used by
        // setAuthUrl.
        if(TextUtils.isEmpty(HmcpManager.getInstance().getHmcpSaasAuthUrl())){
            saasAuthUrl = "https://saas-rel.vendor.example/s/rest/api";
        }else {
            saasAuthUrl = HmcpManager.getInstance().getHmcpSaasAuthUrl();
        }

    }

    /**
     * Changes only the access key inside the encrypted client info. mAccessKeyId, which the
     * reporting URL, the cid cache key and the access query string use, is left unchanged. A null
     * or empty key is rejected and logged.
     */
    public void setAccessKeyId(String accessKeyId) {
        if (mClientInfo != null && !TextUtils.isEmpty(accessKeyId)) {
            mClientInfo.accessKeyId = accessKeyId;
        } else {
            LogUtils.e(TAG, "setAccessKeyId:" + accessKeyId + " Failed");
        }
    }

    /**
     * The argument must not be null, because its fields are copied at once. requestData and
     * getCloudServiceRequestV2 read mUserInfo2, so this has to be called before them.
     */
    @Override
    public void setUserInfo(UserInfo userInfo) {
        this.mUserInfo = userInfo;
        mUserInfo2 = new UserInfo2();
        mUserInfo2.userId = mUserInfo.userId;
        mUserInfo2.userToken = mUserInfo.userToken;
        mUserInfo2.userLevel = mUserInfo.userLevel;
        mUserInfo2.userType = mUserInfo.userType;
    }

    @Override
    public void setConfigInfo(String configInfo) {
        this.mConfigInfo = configInfo;
    }

    public void setIsAhead(boolean isAhead) {
        this.mIsAhead = isAhead;
    }

    /**
     * Copies session parameters out of the bundle (absent ints become 0, absent strings null,
     * absent booleans false), checks the user credentials, then fetches configuration and applies
     * for an instance only if configuration succeeds.
     */
    @Override
    public void requestData(Bundle bundle) {
        this.mOrientation = (ScreenOrientation) bundle.getSerializable("orientation");
        this.mPlayTime = bundle.getInt("playTime");
        this.mPriority = bundle.getInt("priority");
        this.mAppId = bundle.getInt("appId");
        this.mAppName = bundle.getString("appName");
        this.mAppChannel = bundle.getString("appChannel");
        this.mArchiveFromBid = bundle.getString("archiveFromBid");
        this.mArchiveFromUserId = bundle.getString("archiveFromUserId");
        this.mCToken = bundle.getString("cToken");
        this.mExtraId = bundle.getString("extraId");
        this.mPayStr = bundle.getString("payStr");
        this.mBitRate = bundle.getInt("bitRate");
        this.mArchive = bundle.getBoolean("archived");
        this.mProtoData = bundle.getString("protoData");
        this.mNoInputLimitTime = bundle.getInt("noInputLimitTime");
        this.mViewResolutionWidth = bundle.getInt("viewResolutionWidth");
        this.mViewResolutionHeight = bundle.getInt("viewResolutionHeight");
        this.mIsAllowCompatibleIPV6 = bundle.getBoolean("allowCompatibleIpv6");
        this.mComponentType = bundle.getInt("componentType");
        this.mAction = bundle.getString("action");
        this.mComponentName = bundle.getString("componentName");
        this.mUserDeviceInfo = bundle.getString("userDeviceInfo");
        this.streamType = bundle.getString("streamType");
        // The SEI flag is read with an explicit false default and is later sent as
        // h264SeiDataReportEnable.
        mSeiEnable = bundle.getBoolean("h264_sei_data_enable", false);

        // A missing user id or token stops the flow before any request. The player listener gets
        // 100000002 and an error event with the current stack is recorded.
        if(TextUtils.isEmpty(mUserInfo2.userId) || TextUtils.isEmpty(mUserInfo2.userToken)){
            if(mPlayerListener != null) {
                mPlayerListener.onPlayerError("100000002", mContext.getResources().getString(R.string.Error_000002));
            }
            CountlyUtil.recordErrorEvent("requestData() mUserInfo2 "+ mUserInfo2 + Log.getStackTraceString(new Throwable()));
            return;
        }

        // 获取配置成功后申请云服务
        getConfigure(mAppName, new OnConfigListener() {
            @Override
            public void onSuccess() {
                getCloudServiceRequestV2();
            }

            @Override
            public void onFail(String msg) {
            }
        });
    }

    /**
     * Requests a device id (action 104) and reports the outcome only through notifyInitListener.
     * On success it also initialises CountlyUtil with the returned URL, key and server time, and
     * saves the id to preferences for later sessions.
     */
    @Override
    public void getDeviceId() {
        // Missing channel id or access key fails initialisation with 100000001 before any request
        // is made.
        if (mChannelId == null || mChannelId.isEmpty()) {
            notifyInitListener("100000001", mContext.getResources().getString(R.string.Error_000001), null);
            return;
        }
        if (mAccessKeyId == null || mAccessKeyId.isEmpty()) {
            notifyInitListener("100000001", mContext.getResources().getString(R.string.Error_000001), null);
            return;
        }
        final long time = System.currentTimeMillis();
        mRequestTime++;
        CountlyUtil.openCache();
        DeviceIdParameters parameters = new DeviceIdParameters();
        parameters.type = 2;
        parameters.envType = "Formal";
        // deviceIdChecked is true because this request is how a valid id is obtained; while the
        // stored id is "0", every other action is refused by getPostJson.
        PostJson postJson = getPostJson(104, parameters, true, time);
        LogUtils.e(TAG, "getDeviceId--request-->" + JSON.toJSONString(postJson));
        CountlyUtil.recordEvent("12063", null, time);
        getVolleyManager(mContext).postRequest(postJson, DeviceIdResult.class, new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                setResultNetData("104", "success", "", time);
                if (result != null) {
                    DeviceIdResult deviceIdResult = (DeviceIdResult) result;
                    LogUtils.e(TAG, " --- getDeviceId--respone-->" + JSON.toJSONString(deviceIdResult));
                    // A non-zero service code forwards the service's own errorCode to the init
                    // callback and the retry prompt.
                    if (deviceIdResult.code != 0) {
                        notifyPlayerListener(ErrorType.OTHER, deviceIdResult.msg);
                        notifyInitListener(deviceIdResult.errorCode, deviceIdResult.msg, null);
                        notifyRetryPromptListener(deviceIdResult.errorCode, deviceIdResult.errorMsg);
                    } else {
                        // A device id of 0 or less is rejected with 100104005 and nothing is
                        // stored.
                        if (deviceIdResult.deviceId <= 0) {
                            notifyInitListener("100104005", mContext.getResources().getString(R.string.privilin_hmcp_did_error), null);
                            return;
                        }

                        // Without an analytics URL the request counts as failed (100104006), and
                        // the cache opened before the request is closed again.
                        if(TextUtils.isEmpty(deviceIdResult.countlyUrl)){
                            notifyInitListener("100104006", mContext.getResources().getString(R.string.privilin_hmcp_countly_error), null);
                            CountlyUtil.closeCache();
                            return;
                        }

                        mDeviceId = String.valueOf(deviceIdResult.deviceId);

                        CountlyUtil.init(mContext,deviceIdResult.countlyUrl, deviceIdResult.countlyAppKey);
                        CountlyUtil.mServerTimestamp = deviceIdResult.serverTimestamp;
                        CountlyUtil.mDeviceID = mDeviceId;
                        CountlyUtil.recordEvent("12078", "" + (System.currentTimeMillis() - time));
//                        记录DeviceID
                        DataUtils.getSharedInstance(mContext).putPreferences(KEY_PREFERENCE_DID, mDeviceId);
//                       改变状态
                        notifyInitListener(null, null, "");
                    }
                } else {
                    notifyPlayerListener(ErrorType.OTHER, "");
                    notifyInitListener("100104003", mContext.getResources().getString(R.string.privilin_hmcp_network_no_data), null);
                    notifyRetryPromptListener("100104003"
                            , mContext.getResources().getString(R.string.privilin_hmcp_network_no_data));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                setResultNetData("104", "fail", errorCode + ":" + errorMessage, time);
                notifyPlayerListener(ErrorType.OTHER, errorMessage);
                try {
                    JSONObject errJsonObj = new JSONObject();
                    // Maps volley error codes to init error codes, each wrapped in a JSON message
                    // that keeps the volley text. -1000 gives 100104004 with the parse-error
                    // string, -1002 gives 100104001 with the net-error string, and -1003 gives
                    // 100104002 with start and error timestamps. Any other code gives 100104002
                    // with the numeric code appended to the volley message.
                    if (errorCode == -1000) {
                        errJsonObj.put("message", mContext.getResources().getString(R.string.privilin_hmcp_parse_error));
                        errJsonObj.put("volleyMessage", errorMessage);
                        notifyRetryPromptListener("100104004"
                                , errJsonObj.toString());
                        notifyInitListener("100104004"
                                , errJsonObj.toString(), null);
                    } else if (errorCode == -1002) {
                        errJsonObj.put("message", mContext.getResources().getString(R.string.privilin_hmcp_net_error));
                        errJsonObj.put("volleyMessage", errorMessage);
                        notifyRetryPromptListener("100104001"
                                , errJsonObj.toString());
                        notifyInitListener("100104001"
                                ,  errJsonObj.toString(), null);
                    } else if (errorCode == -1003) {
                        errJsonObj.put("message", mContext.getResources().getString(R.string.privilin_hmcp_net_timeout));
                        errJsonObj.put("volleyMessage", errorMessage);
                        errJsonObj.put("startTime",time);
                        errJsonObj.put("errorTime",System.currentTimeMillis());
                        notifyRetryPromptListener("100104002", errJsonObj.toString());
                        notifyInitListener("100104002"
                                ,  errJsonObj.toString(), null);
                    } else {
                        errJsonObj.put("message", mContext.getResources().getString(R.string.privilin_hmcp_net_timeout));
                        errJsonObj.put("volleyMessage", errorMessage+errorCode);
                        notifyRetryPromptListener("100104002"
                                , errJsonObj.toString());
                        notifyInitListener("100104002"
                                , errJsonObj.toString(), null);
                    }
                } catch (JSONException e) {
                    LogUtils.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * Applies a configuration result. Set data, talk info and switch states are flattened into
     * mMetaMap, then values are pushed into Constants, DnsManager, PingManager, ConnectivityCheck,
     * CloudFileManager and HmRtcGlobalConfig. In init mode (true) the result is cached and the
     * advert download starts; otherwise meta infos go to HmcpManager and the websocket is
     * configured. Both modes end by checking mResolutionID against the returned resolution lists
     * and notifying the SAAS listener.
     */
    private void handleConfigureMetaInfo(ConfigureResult configureResult, boolean isInitConfigureMetaInfo) {
        LogUtils.d(TAG, "handleConfigureMetaInfo--start");
        if (configureResult == null) {
            LogUtils.d(TAG, "handleConfigureMetaInfo--result is null.");
            return;
        }
        //配置信息类列表结果
        List<CommonMeta> commonMetas = configureResult.setDataInfo;
        List<CommonMeta> talkMetas = configureResult.interactiveTalkInfo;
        //开关状态类列表结果
        List<SwitchInfo> switchInfos = configureResult.switchInfo;
        //清晰度列表结果
        Map<String, List<ResolutionInfo>> resolutionInfos = new HashMap<String, List<ResolutionInfo>>();
        List<ResolutionInfo> webrtcResolutionInfos = configureResult.webrtcResolutionInfo;
        if (webrtcResolutionInfos == null) {
            webrtcResolutionInfos = new ArrayList<ResolutionInfo>();
        }
        resolutionInfos.put("WEBRTC", webrtcResolutionInfos);
        List<ResolutionInfo> rtmpResolutionInfos = configureResult.resolutionInfo;
        if (rtmpResolutionInfos == null) {
            rtmpResolutionInfos = new ArrayList<ResolutionInfo>();
        }
        resolutionInfos.put("RTMP", rtmpResolutionInfos);
        //提示类列表结果
        List<TipsInfo> tipsInfos = configureResult.tipsInfo;
        //动画类列表结果
        List<IntroVideoInfo> introVideoInfos = configureResult.introAnimationInfo;
        //开始游戏背景图类列表结果
        List<IntroImageInfo> introImageInfos = configureResult.introImageInfo;
        // 将配置信息存入mMetaMap
        if (commonMetas != null) {
            // Talk metas are appended into the result's own list, so the cached JSON written later
            // in init mode also contains them.
            if (talkMetas != null) {
                commonMetas.addAll(talkMetas);
            }
            // A fresh map per call means keys missing from this result do not survive from an
            // earlier configuration. Switch entries are added after the metas, so a switch with
            // the same name overrides the meta value.
            mMetaMap = new HashMap<>();
            for (CommonMeta commonMeta : commonMetas) {
                mMetaMap.put(commonMeta.k, commonMeta.v);
                // The value is given without a leading '#', which is added here; for example
                // "1A1A1A" parses as "#1A1A1A". Anything Color.parseColor rejects sets the loading
                // background to black.
                if (commonMeta.k.equals("loading_bg_color_value")) {
                    String colorStr = commonMeta.v;
                    LogUtils.i(TAG, "loading_bg_color_value = " + colorStr);
                    try {
                        Constants.LOADING_BG = Color.parseColor("#" + colorStr);
                    } catch (Exception e) {
                        //默认黑色
                        Constants.LOADING_BG = Color.BLACK;
                    }
                }
            }
            if (switchInfos != null) {
                for (SwitchInfo switchInfo : switchInfos) {
                    mMetaMap.put(switchInfo.name, switchInfo.enable);
                }
            }
        }
        if(mMetaMap.containsKey("retryErrorcodeInfo")) {
            String val = mMetaMap.get("retryErrorcodeInfo");
            if(!TextUtils.isEmpty(val)) {
                try{
                    LogUtils.d(TAG, "retryErrorcodeInfo: " + val);
                    // The value is a JSON array of retry rules. A parse failure is logged and
                    // leaves the previous list in place.
                    RetryErrorcodeConfig.requestRetryConfigList = new ArrayList<RetryErrorcodeConfig.RetryErrorcodeBean>(JSONArray.parseArray(val, RetryErrorcodeConfig.RetryErrorcodeBean.class));
                }catch (Exception e){
                    LogUtils.e(TAG, "retryErrorcodeInfoerror:" + e.getLocalizedMessage());
                }
            }
        }
        // These three retry settings reset to "" when absent, unlike the timeout settings below,
        // which keep their previous values when absent or malformed.
        if(mMetaMap.containsKey("retryConfig")) {
            Constants.RETRY_CONFIG = mMetaMap.get("retryConfig");
        } else {
            Constants.RETRY_CONFIG = "";
        }
        if(mMetaMap.containsKey("customRetryConfig")) {
            Constants.CUSTOM_RETRY_CONFIG = mMetaMap.get("customRetryConfig");
        } else {
            Constants.CUSTOM_RETRY_CONFIG = "";
        }
        if(mMetaMap.containsKey("customErrorRetryConfig")) {
            Constants.CUSTOM_ERROR_RETRY_CONFIG = mMetaMap.get("customErrorRetryConfig");
        } else {
            Constants.CUSTOM_ERROR_RETRY_CONFIG = "";
        }
        LogUtils.d(TAG, "==网络重试配置 RETRY_CONFIG=" + Constants.RETRY_CONFIG
                + "; CUSTOM_RETRY_CONFIG=" + Constants.CUSTOM_RETRY_CONFIG
                +"; CUSTOM_ERROR_RETRY_CONFIG=" + Constants.CUSTOM_ERROR_RETRY_CONFIG);
        if(mMetaMap.containsKey("first_frame_timeout_ms")) {
            try {
                Constants.FIRST_FRAME_TIMEOUT = Integer.parseInt(mMetaMap.get("first_frame_timeout_ms"));
            } catch (NumberFormatException e) {
                LogUtils.e(TAG, "first_frame_timeout_ms error:" + e.getLocalizedMessage());
            }
        }
        if(mMetaMap.containsKey("refresh_stoken_times")) {
            try {
                Constants.REFRESH_STOKEN_MAX_TIMES = Integer.parseInt(mMetaMap.get("refresh_stoken_times"));
            } catch (NumberFormatException e) {
                LogUtils.e(TAG, "refresh_stoken_times error:" + e.getLocalizedMessage());
            }
        }
        if(mMetaMap.containsKey("sdk_stoken_valid_time")) {
            try {
                Constants.REFRESH_STOKEN_VALID_TIME = Integer.parseInt(mMetaMap.get("sdk_stoken_valid_time"));
            } catch (NumberFormatException e) {
                LogUtils.e(TAG, "sdk_stoken_valid_time error:" + e.getLocalizedMessage());
            }
        }
        if(mMetaMap.containsKey("websocket_retry_max_times")) {
            try {
                Constants.WS_RETRY_MAX_TIMES = Integer.parseInt(mMetaMap.get("websocket_retry_max_times"));
            } catch (NumberFormatException e) {
                LogUtils.e(TAG, "websocket_retry_max_times error:" + e.getLocalizedMessage());
            }
        }
        // IME type falls back to 0 both when absent and when not an integer, so a bad value never
        // leaves a stale slot configured.
        if(mMetaMap.containsKey("ime_type")) {
            try {
                Constants.CONFIG_IME_TYPE = Integer.parseInt(mMetaMap.get("ime_type"));// 输入法的槽位配置
            } catch (NumberFormatException e) {
                LogUtils.e(TAG, "ime_typeerror:" + e.getLocalizedMessage());
                Constants.CONFIG_IME_TYPE = 0;
            }
        } else {
            Constants.CONFIG_IME_TYPE = 0;
        }
        //WebRTC或者信令的超时时间
        if (mMetaMap.containsKey("webrtc_frame_wait_time")) {
            String value = mMetaMap.get("webrtc_frame_wait_time");
            if (!TextUtils.isEmpty(value)) {
                try {
                    Constants.wertcConnectTimeout = Double.valueOf(value).intValue();
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "webrtc_frame_wait_time error:" + e.getLocalizedMessage());
                }
            }
        }
        if (mMetaMap.containsKey("webrtc_socket_timeout")) {
            String value = mMetaMap.get("webrtc_socket_timeout");
            if (!TextUtils.isEmpty(value)) {
                try {
                    Constants.webrtcSignalTimeout = Double.valueOf(value).intValue();
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "webrtc_socket_timeout error:" + e.getLocalizedMessage());
                }
            }
        }
        if (mMetaMap.containsKey("webrtc_reconnection_delayMax")) {
            String value = mMetaMap.get("webrtc_reconnection_delayMax");
            if (!TextUtils.isEmpty(value)) {
                try {
                    Constants.webrtcSignalReconnectionDelayMax = Double.valueOf(value).intValue();
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "webrtc_reconnection_delayMax error:" + e.getLocalizedMessage());
                }
            }
        }
        if (mMetaMap.containsKey("webrtc_reconnection_attempts")) {
            String value = mMetaMap.get("webrtc_reconnection_attempts");
            if (!TextUtils.isEmpty(value)) {
                try {
                    Constants.webrtcSignalReconnectionAttempts = Double.valueOf(value).intValue();
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "webrtc_reconnection_attempts error:" + e.getLocalizedMessage());
                }
            }
        }
        // The RTC layer reads its own keys from the whole map.
        HmRtcGlobalConfig.parseRtcConfig(mMetaMap);
        // DNS settings start from DnsManager defaults, may each be overridden, and are applied
        // together in one config call.
        long getTimeOut = DnsManager.DEFAULT_DNS_GET_TIME_OUT;
        long checkInter = DnsManager.DEFAULT_DNS_CHECK_INTERVAL;
        long resetInter = DnsManager.DEFAULT_DNS_RESET_IPV6_FLAG_TIME;
        long dnsGrayPercent = DnsManager.DEFAULT_DNS_GRAY_ENABLE_PERCENT;
        if (mMetaMap.containsKey("dns_get_timeout")) {
            String value = mMetaMap.get("dns_get_timeout");
            if (!TextUtils.isEmpty(value)) {
                try {
                    getTimeOut = Double.valueOf(value).longValue();
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "dns_get_timeout error:" + e.getLocalizedMessage());
                }
            }
        }
        if (mMetaMap.containsKey("dns_check_interval")) {
            String value = mMetaMap.get("dns_check_interval");
            if (!TextUtils.isEmpty(value)) {
                try {
                    checkInter = Double.valueOf(value).longValue();
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "dns_check_interval error:" + e.getLocalizedMessage());
                }
            }
        }
        if (mMetaMap.containsKey("dns_reset_ipv6_flag_time")) {
            String value = mMetaMap.get("dns_reset_ipv6_flag_time");
            if (!TextUtils.isEmpty(value)) {
                try {
                    resetInter = Double.valueOf(value).longValue();
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "dns_reset_ipv6_flag_time error:" + e.getLocalizedMessage());
                }
            }
        }
        if (mMetaMap.containsKey("dns_gray_enable_percent")) {
            String value = mMetaMap.get("dns_gray_enable_percent");
            if (!TextUtils.isEmpty(value)) {
                try {
                    dnsGrayPercent = Double.valueOf(value).longValue();
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "dns_gray_enable_percent error:" + e.getLocalizedMessage());
                }
            }
        }
        DnsManager.config(getTimeOut, checkInter, resetInter, dnsGrayPercent);
        // A new PingPara per call, so any ping setting absent from this configuration reverts to
        // the PingPara default instead of keeping the previous value.
        PingPara pingPara = new PingPara();
        if (mMetaMap.containsKey("ping_gray_enable_percent")) {//ping功能的灰度百分比
            String value = mMetaMap.get("ping_gray_enable_percent");
            if (!TextUtils.isEmpty(value)) {
                try {
                    pingPara.pingGrayPercent = Double.valueOf(value).longValue();
                    LogUtils.d(TAG, "ping_gray_enable_percent: " + value);
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "dns_gray_enable_percent error:" + e.getLocalizedMessage());
                }
            }
        }
        if (mMetaMap.containsKey("ping_interval")) {//ping的间隔时间
            String value = mMetaMap.get("ping_interval");
            if (!TextUtils.isEmpty(value)) {
                try {
                    pingPara.pingInterval = Double.valueOf(value).longValue();
                    LogUtils.d(TAG, "ping_interval: " + value);
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "dns_gray_enable_percent error:" + e.getLocalizedMessage());
                }
            }
        }
        if (mMetaMap.containsKey("ping_count")) {//一次ping的次数
            String value = mMetaMap.get("ping_count");
            if (!TextUtils.isEmpty(value)) {
                try {
                    pingPara.pingCount = Double.valueOf(value).longValue();
                    LogUtils.d(TAG, "ping_count: " + value);
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "dns_gray_enable_percent error:" + e.getLocalizedMessage());
                }
            }
        }
        if (mMetaMap.containsKey("ping_host")) {//接口下发的ping服务器主机
            String value = mMetaMap.get("ping_host");
            if (!TextUtils.isEmpty(value)) {
                // The host is trimmed, so stray spaces in the configured value are not passed to
                // the ping tool.
                pingPara.pingHost = value.trim();
                LogUtils.d(TAG, "ping_host: " + value);
            }
        }
        PingManager.getInstance().setPingPara(pingPara);

        // Connectivity checks default to a built-in host on port 443 with a 0 percent gray rate.
        // The host key is taken as given when present, with no empty check, while the port and
        // percent are parsed and truncated like the values above.
        String host = "saasauth.partner.example";
        if (mMetaMap.containsKey("conn_check_host")) {
            host = mMetaMap.get("conn_check_host");
        }
        int port = 443;
        if (mMetaMap.containsKey("conn_check_port")) {
            String value = mMetaMap.get("conn_check_port");
            if (!TextUtils.isEmpty(value)) {
                try {
                    port = Double.valueOf(value).intValue();
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "conn_check_port error:" + e.getLocalizedMessage());
                }
            }
        }
        int connCheckGrayPercent = 0;
        if (mMetaMap.containsKey("conn_check_gray_enable_percent")) {
            String value = mMetaMap.get("conn_check_gray_enable_percent");
            if (!TextUtils.isEmpty(value)) {
                try {
                    connCheckGrayPercent = Double.valueOf(value).intValue();
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "conn_check_gray_enable_percent error:" + e.getLocalizedMessage());
                }
            }
        }
        ConnectivityCheck.config(host, port, connCheckGrayPercent);

        //ConfigureResponse CONFIG_IS_COMPATIBLE_IPV6
        if (mMetaMap.containsKey("is_compatible_ipv6")) {
            // Only the string "true", in any letter case, enables IPv6 compatibility; absent or
            // any other value disables it.
            Constants.CONFIG_IS_COMPATIBLE_IPV6 = "true".equalsIgnoreCase(mMetaMap.get("is_compatible_ipv6"));
        } else {
            Constants.CONFIG_IS_COMPATIBLE_IPV6 = false;
        }
        //是否频繁请求二维码
        if(mMetaMap.containsKey("check_QR_code_data")){
            // Inverted switch: "1" turns frequent QR code fetching off, while any other value or
            // an absent key keeps it on.
            Constants.GET_QR_CODE_DATA = !mMetaMap.get("check_QR_code_data").equals("1");
        }else {
            Constants.GET_QR_CODE_DATA = true;
        }
        //是否检查并上报已知错误码
        if(mMetaMap.containsKey("check_error_switch")){
            // Error-code checking is on only for the value "1".
            CountlyUtil.isCheckErrorCode = mMetaMap.get("check_error_switch").equals("1");
        }else {
            CountlyUtil.isCheckErrorCode = false;
        }
        //游戏摇杆超出控制区域的百分比
        if (mMetaMap.containsKey("keymap_stick_radius_x")) {
            float rx = Float.parseFloat(mMetaMap.get("keymap_stick_radius_x"));
            if(rx > 0.0f && rx < 1.0f) {
                Constants.KEYBOARD_RX = rx;
            }
        }
        if (mMetaMap.containsKey("keymap_stick_radius_y")) {
            float ry = Float.parseFloat(mMetaMap.get("keymap_stick_radius_y"));
            if(ry > 0.0f && ry < 1.0f) {
                Constants.KEYBOARD_RY = ry;
            }
        }
        if(mMetaMap.containsKey("streamer_url_timeout")){//调整该地址的正常请求时间
            try {
                int urlInterval = Integer.parseInt(mMetaMap.get("streamer_url_timeout"));
                // Clamped to 30..300: a configured 10 becomes 30 and 500 becomes 300. A parse
                // failure is logged and the setting kept.
                urlInterval = Math.max(urlInterval, 30);
                urlInterval = Math.min(urlInterval, 300);
                Constants.VIDEO_URL_TIMER_INTVAL  = urlInterval;
            } catch (Exception e) {
                LogUtils.e(TAG, "streamer_url_timeouterror:" + e.getLocalizedMessage());
            }
        }

        // 如果有调整trackbal的时长，
        if(mMetaMap.containsKey("trackball_time")){
            try {
                int trackBallInterval = Integer.parseInt(mMetaMap.get("trackball_time"));
                // Clamped to 20..500 in the same way as the stream URL interval above.
                trackBallInterval = Math.max(trackBallInterval,  20);
                trackBallInterval = Math.min(trackBallInterval, 500);
                Constants.TRACK_BALL_TASK_TIMER = trackBallInterval;
            } catch (Exception e) {
                LogUtils.e(TAG, "trackball_timeerror:" + e.getLocalizedMessage());
            }
        }
        //游戏进入默认的自动亮
        if(mMetaMap.containsKey("auto_screen_brightness")){
            Constants.SCREEN_BRIGHTNESS = Float.parseFloat(mMetaMap.get("auto_screen_brightness"));
        }
        List<String> surfaceViewList = new ArrayList<>();
        // The comma-separated view types (for example "a,b" gives two entries) are collected only
        // when the result carried non-empty interactive talk info.
        if(mMetaMap.containsKey("check_videoview_type")){
            String[] viewStr = mMetaMap.get("check_videoview_type").split(",");
            if(talkMetas != null && talkMetas.size() > 0){
                for (String s : viewStr) {
                    surfaceViewList.add(s);
                    LogUtils.i(TAG, s);
                }
            }
        }

        Constants.MINIMUM_BITRATE = configureResult.minimumBitRate;
        LogUtils.d(TAG, "handleConfigureMetaInfo--minimumBitRate = " + configureResult.minimumBitRate);
        //推荐游戏
        HmcpManager.getInstance().setRecommandInfo(configureResult.recommendInfo);

        //[start] 网盘配置
        CloudFileConfig cloudFileConfig = new CloudFileConfig();
        if (mMetaMap.containsKey("file_cache_size")) {
            String value = mMetaMap.get("file_cache_size");
            if (!TextUtils.isEmpty(value)) {
                try {
                    cloudFileConfig.setFileCacheSize(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                }
            }
        }
        if (mMetaMap.containsKey("file_segment_coefficient")) {
            String value = mMetaMap.get("file_segment_coefficient");
            if (!TextUtils.isEmpty(value)) {
                try {
                    cloudFileConfig.setFileSegmentCoefficient(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                }
            }
        }
        if (mMetaMap.containsKey("stoken_valid_time")) {
            String value = mMetaMap.get("stoken_valid_time");
            if (!TextUtils.isEmpty(value)) {
                try {
                    cloudFileConfig.setStokenValidTime(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                }
            }
        }
        if (mMetaMap.containsKey("cloud_rom_ack_timeout")) {
            String value = mMetaMap.get("cloud_rom_ack_timeout");
            if (!TextUtils.isEmpty(value)) {
                try {
                    cloudFileConfig.setAckTimeout(Long.parseLong(value));
                } catch (NumberFormatException e) {
                }
            }
        }
        CloudFileManager.getInstance().setConfig(cloudFileConfig);
        //[end]

        if (isInitConfigureMetaInfo) {
            //写入metaInfos,用于游戏中获取meta缓存
            String result = com.alibaba.fastjson.JSONObject.toJSONString(configureResult);
            DataUtils.getSharedInstance(mContext).putPreferences("config_info_key", result);

//           下载广告
            if (introVideoInfos != null && introVideoInfos.size() > 0) {
                FileDownloadUtil fileDownloadUtil = new FileDownloadUtil();
                fileDownloadUtil.isAllowDownloadFlag = true;
                fileDownloadUtil.advertDownloadFile(mContext, introVideoInfos.get(0).getUrl(), introVideoInfos.get(0).getVersion() + introVideoInfos.get(0).getName());
                HmcpManager.getInstance().setAdvertFileDownload(fileDownloadUtil);
            } else {
                DataUtils.getSharedInstance(mContext).putPreferences("advert_name", "");
            }
            HmcpManager.getInstance().setSurfaceViewList(surfaceViewList);
        } else {
            HmcpManager.getInstance().onReceiveMetaInfos(Color.GREEN, mMetaMap, tipsInfos, resolutionInfos, introImageInfos);

            // Websocket timing comes from the meta map. Missing interval, delay and trace values
            // become 0, while pingInterval and the timeout count are set only when present. The
            // config object exists before any parsing, so if a number is malformed the fields set
            // up to that point are still applied.
            if (mWebSocketManager != null && mMetaMap != null) {
                String ping_interval_time = mMetaMap.get("ping_interval_time");
                String ping_delay_time = mMetaMap.get("ping_delay_time");
                String trace_delay_time = mMetaMap.get("trace_delay_time");

                String webSocketPingIntervalStr = mMetaMap.get("web_socket_ping_interval");
                String ping_time_out_count_max_str = mMetaMap.get("web_socket_ping_time_out_count_max");
                WebSocketConfig config = null;
                try {
                    config = new WebSocketConfig();
                    config.setInterval(TextUtils.isEmpty(ping_interval_time) ? 0 : Integer.valueOf(ping_interval_time));
                    config.setDelay(TextUtils.isEmpty(ping_delay_time) ? 0 : Integer.valueOf(ping_delay_time));
                    config.setTrace(TextUtils.isEmpty(trace_delay_time) ? 0 : Integer.valueOf(trace_delay_time));

                    if (!TextUtils.isEmpty(webSocketPingIntervalStr)) {
                        config.setPingInterval(Integer.valueOf(webSocketPingIntervalStr));
                    }

                    if (!TextUtils.isEmpty(ping_time_out_count_max_str)) {
                        config.setPingTimeOutCountMax(Integer.valueOf(ping_time_out_count_max_str));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (config != null) {
                    mWebSocketManager.setConfig(config);
                }

                // If the frame-delay interval is not an integer, the exception skips the ping2
                // setup as well. Without a configured ping2 value, a built-in schedule string is
                // used.
                String ping2_interval_times_str = mMetaMap.get("ping2_interval_times");
                String report_delay_interval_times_str = mMetaMap.get("report_delay_interval_times");
                try {
                    if (!TextUtils.isEmpty(report_delay_interval_times_str)) {
                        reportFrameDelayInterval = Integer.parseInt(report_delay_interval_times_str);
                    } else {
                        reportFrameDelayInterval = NOT_REPORT;
                    }

                    if (!TextUtils.isEmpty(ping2_interval_times_str)) {
                        mWebSocketManager.setPing2Interval(ping2_interval_times_str);
                    }else {
                        mWebSocketManager.setPing2Interval("20,10;10,20;0,60");
                    }
                } catch (Exception e) {
                }
            }

        }
        //清晰度列表是否有当前清晰度，判断是否需要服务端返回清晰度ID
        boolean isResolutionValid = false;
        {
            int resolutionCount = 0;
            isResolutionValid = false;
            if (webrtcResolutionInfos != null) {
                resolutionCount += webrtcResolutionInfos.size();
                for (ResolutionInfo info : webrtcResolutionInfos) {
                    if (info.id.equals(mResolutionID)) {
                        isResolutionValid = true;
                        break;
                    }
                }
            }
            if (rtmpResolutionInfos != null) {
                resolutionCount += rtmpResolutionInfos.size();
                if (!isResolutionValid) {
                    for (ResolutionInfo info : rtmpResolutionInfos) {
                        if (info.id.equals(mResolutionID)) {
                            isResolutionValid = true;
                            break;
                        }
                    }
                }
            }
            if (!isResolutionValid) {
                mResolutionID = "-1";
            }
            if (mSaasListener != null) {
                if (resolutionCount == 0 && mPlayerListener != null) {
                    mPlayerListener.onPlayerError("100000004", mContext.getResources().getString(R.string.Error_000004));
                }
                mSaasListener.onReceiveMetaInfos(Color.GREEN, mMetaMap, tipsInfos, resolutionInfos, introImageInfos);
            }
        }
        LogUtils.d(TAG, "handleConfigureMetaInfo--finsh");
    }

    /**
     * Forgets the cloud id in memory and in CountlyUtil. The cid stored in preferences is left as
     * it is.
     */
    @Override
    public void clearCloudId() {
        mCloudId = null;
        CountlyUtil.mCloudID = null;
        LogUtils.d(TAG, "===clearCloudId===");
    }

    @Override
    public String getCloudId() {
        return mCloudId;
    }

    /**
     * Drops the current access websocket first, so the old connection cannot deliver messages
     * while a new instance is being applied for.
     */
    public void getReCloudServiceRequestV2() {
        LogUtils.e(TAG, "==getReCloudServiceRequestV2");
        if (mWebSocketManager != null) {
            mWebSocketManager.disconnect2Access();
        }

        getCloudServiceRequestV2();
    }

    /**
     * When IPv6 compatibility is allowed, the public IPv4 address is looked up first and sent as
     * routingIp. A failed lookup still applies for the instance, with an empty routing IP.
     */
    public void getCloudServiceRequestV2() {
        if (mIsAllowCompatibleIPV6) {
            getPublicIPV4(new OnGetPublicIPV4Listener() {
                @Override
                public void success(String ipv4) {
                    getCloudServiceRequestV2(ipv4);
                }

                @Override
                public void fail(String error) {
                    getCloudServiceRequestV2("");
                }
            });
        } else {
            getCloudServiceRequestV2("");
        }
    }

    /**
     * Applies for a cloud instance (action 211). It loads any cached cid for this user and game
     * and fills the request from the session fields. On success it stores the cid, secret key,
     * access URL and signature, prepares the stream according to the returned apkType, and
     * connects the access websocket. Failures clear mCloudId and are reported through retry
     * prompts or onResponse.
     */
    public void getCloudServiceRequestV2(final String ipv4) {
        // An empty device id is reloaded from preferences, with "0" as the default.
        if (TextUtils.isEmpty(mDeviceId)) {
            mDeviceId = DataUtils.getSharedInstance(mContext).getPreferences(KEY_PREFERENCE_DID, "0");
        }
        if (!TextUtils.isEmpty(mCloudId) && mMessageServerInfo != null) {
            LogUtils.d(TAG, "getCloudServiceRequestV2----request---->mCloudId = " + mCloudId);
        }
        // Needs both a client token and user info; otherwise the SDK parse error 100099100 is
        // prompted and nothing is sent.
        if (!TextUtils.isEmpty(mCToken) && mUserInfo != null) {
            if (mVolleyManager == null) {
                LogUtils.e(TAG, "getCloudServiceRequestV2-----mVolleyManager==null");
                CountlyUtil.recordErrorEvent("getCloudServiceRequestV2() mVolleyManager == null; isStopPlay = "
                        + isStopPlay + "; " + Log.getStackTraceString(new Throwable()));
                return;
            }
            // Computed before anything else because isRequestWithCid also clears the stored cid
            // when the cache has expired.
            final boolean isRequestWithCid = isRequestWithCid();
            // Clears the stop state so that responses and websocket callbacks for this new session
            // are handled again.
            isStopPlay = false;
            mVolleyManager.setIsStop(false);
            LogUtils.d(TAG, mUserInfo2.userId + "  " + mAppName + "   " + mAccessKeyId + "   " + mAppChannel);

//            生成缓存Key值，通过userId  AppName  AccessKeyId  AppChannel拼接
            cidKeyBuilder = new StringBuilder();
            cidKeyBuilder.append(mUserInfo2.userId).append(mAppName).append(mAccessKeyId).append(mAppChannel);
//            通过Key值进行取值
            mCloudId = DataUtils.getSharedInstance(mContext).getCidPreferences(cidKeyBuilder.toString(), "");

            final GetCloudServiceParametersV2 parameters = new GetCloudServiceParametersV2();
            parameters.ahead = mIsAhead;
//            预登录时不携带cloudId
            if (!parameters.ahead) {
                if (!TextUtils.isEmpty(CountlyUtil.mLastCloudID)) {
                    parameters.cloudId = CountlyUtil.mLastCloudID;
                    CountlyUtil.mLastCloudID = "";
                } else {
                    parameters.cloudId = isRequestWithCid ? mCloudId : "";
                    LogUtils.d(TAG, "isRequestWithCid --- " + isRequestWithCid + ", cid: " + parameters.cloudId);
                }
            }

            // Reset right after use, so only the first application after setIsAhead(true) is sent
            // as ahead.
            mIsAhead = false;
            parameters.extraId = mExtraId;
            parameters.appName = mAppName;
            parameters.archiveFromBid = mArchiveFromBid;
            parameters.archiveFromUserId = mArchiveFromUserId;
            parameters.appChannel = mAppChannel;
            parameters.userInfo = mUserInfo2;
            parameters.configInfo = mConfigInfo;
            parameters.cToken = mCToken;
            parameters.envType = "Formal";
            parameters.playingTime = mPlayTime;
            parameters.priority = mPriority;
            parameters.resolution = mResolutionID;
            LogUtils.d(TAG, "userInfo" + mUserInfo2.toString());
            LogUtils.d(TAG, "timeframe--getCloudServiceRequestV2--request-->" + mResolutionID + "  " + mBitRate);
            parameters.payStr = mPayStr;
            parameters.bitRate = mBitRate;
            parameters.clientType = 2;
            // 0 means landscape; portrait and a null orientation both send 1.
            parameters.orientation = mOrientation == ScreenOrientation.LANDSCAPE ? 0 : 1;
            parameters.envType = "Formal";
            parameters.isArchive = mArchive;
            parameters.protoData = mProtoData;
            parameters.noInputTimeout = mNoInputLimitTime;
            parameters.clientISP = clientISP;
            parameters.clientProvince = clientProvince;
            parameters.clientCity = clientCity;
            parameters.syncRefresh = true;
            parameters.routingIp = ipv4;
            // Sent as "longer x shorter", or as an empty string if either view dimension was not
            // given.
            parameters.viewResolution = getViewResolutionStr(mViewResolutionWidth, mViewResolutionHeight);
            ArrayList<String> list = new ArrayList<>();
            list.add(streamType);
            parameters.streamingTypes = list;
            parameters.support2k = true;

            parameters.componentType = mComponentType;
            parameters.action = mAction;
            parameters.componentName = mComponentName;
            parameters.imeType = Constants.CONFIG_IME_TYPE;
            parameters.extraData = mExtraData;
            LogUtils.i(TAG, "post ExtraData = " + JSON.toJSONString(mExtraData));

            // Demo-test routing fields are sent only when a positive interface id is configured,
            // and the instance id only when it is also positive.
            if(Constants.DEMO_TEST_INTERFACE_ID > 0) {
                parameters.demoTest = true;
                parameters.demoTestInterfaceId = Constants.DEMO_TEST_INTERFACE_ID;
                if(Constants.DEMO_TEST_INSTANCE_ID > 0) {
                    parameters.demoTestInstanceId = Constants.DEMO_TEST_INSTANCE_ID;
                }
            }
            // The no-new-cid ability bit is set only when the request really carries a non-empty
            // cached cid.
            parameters.sdkAbility = getSdkAbility(isRequestWithCid && !TextUtils.isEmpty(parameters.cloudId));
            parameters.h264SeiDataReportEnable = mSeiEnable;
            // Device info that is missing or not valid JSON is replaced by an empty JSON object,
            // so the field is never sent as null.
            try {
                parameters.sdkUserDeviceInfo = com.alibaba.fastjson.JSONObject.parseObject(mUserDeviceInfo);
            } catch (Exception e) {}
            if (parameters.sdkUserDeviceInfo == null) {
                // 字段非法时使用空JSONObject
                parameters.sdkUserDeviceInfo = new com.alibaba.fastjson.JSONObject();
            }

            final long time = System.currentTimeMillis();
            LogUtils.d(TAG, "timeframe--getCloudServiceRequestV2--request-->" + parameters.toString());
            // Action 211 checks the device id, so getPostJson returns null while the stored id is
            // still "0".
            PostJson postJson = getPostJson(211, parameters, false, time);
            SendSceneState.applyCloudInstance(mContext, mPlayerListener);
            CountlyUtil.recordEvent("12120");
            LogUtils.d(TAG, "timeframe--getCloudServiceRequestV2--request-->" + JSON.toJSONString(postJson));
            // Stays true until either response callback runs, and lets callers see whether an
            // application is in flight.
            isGetCloudServiceRequestV2Requesting = true;
            HmcpVideoView.resetCloudPlayInfo();
            RetryErrorcodeConfig.reset();
            mVolleyManager.postRequest(postJson, GetCloudServiceResult2.class, new OnVolleyListener() {
                @Override
                public void onSuccess(BaseResult result) {
                    isGetCloudServiceRequestV2Requesting = false;
                    setResultNetData("211", "success", "", time);
                    if (result != null) {
                        GetCloudServiceResult2 getCloudServiceResult2 = (GetCloudServiceResult2) result;
                        LogUtils.d(TAG, "timeframe--getCloudServiceRequestV2--respone-->" + JSON.toJSONString(getCloudServiceResult2));
                        if (getCloudServiceResult2.code == 0) {
                            LogUtils.d(TAG, "timeframe--getCloudServiceRequestV2--apkType-->" + getCloudServiceResult2.apkType);
                            // 根据apkType决定playPreparation/waitStreamUrl的调用
                            int apkType = 3;
                            if (getCloudServiceResult2.apkType != null) {
                                if (getCloudServiceResult2.apkType.equals("PooledWithRestart")) {
                                    apkType = 1;
                                } else if (getCloudServiceResult2.apkType.equals("PooledWithoutRestart")) {
                                    apkType = 2;
                                } else if (getCloudServiceResult2.apkType.equals("NotPooled")) {
                                    apkType = 3;
                                }
                            }
                            // A cid of 0 or less aborts with 100211005 before any state is stored.
                            if (getCloudServiceResult2.cid <= 0) {
                                notifyRetryPromptListener("100211005",
                                        mContext.getResources().getString(R.string.privilin_hmcp_cid_error));
                                CountlyUtil.recordErrorEvent("getCloudServiceRequestV2() getCloudServiceResult2.cid <= 0 "
                                    + Log.getStackTraceString(new Throwable()));
                                return;
                            }
                            mCloudId = String.valueOf(getCloudServiceResult2.cid);
                            CountlyUtil.mCloudID = mCloudId;
                            DnsManager.reset(mCloudId);
                            PingManager.getInstance().setCloudId(mCloudId);
                            LogUtils.d(TAG, "==211 cid=" + mCloudId);
                            // 存储Cid
                            DataUtils.getSharedInstance(mContext).putPreferences(CID_KEY, cidKeyBuilder.toString());
                            DataUtils.getSharedInstance(mContext).putPreferences(CID_VALUE, mCloudId);

                            mSecretKey = String.valueOf(getCloudServiceResult2.secretKey);

                            MessageServerInfo msgServInfo = getCloudServiceResult2.msgServInfo;
                            LogUtils.e(TAG, getCloudServiceResult2.toString());
                            // Success needs a message server socket URL and a SAAS listener.
                            // Pooled types (1 and 2) also need addressInfo, since it is handed to
                            // playPreparation.
                            if (msgServInfo != null && !TextUtils.isEmpty(msgServInfo.socketUrl) && mSaasListener != null) {
                                if (getCloudServiceResult2.addressInfo == null && apkType != 3) {
                                    CountlyUtil.recordEvent("12122", "-1001-[addressInfo is null]");
                                    notifyPlayerListener(ErrorType.OTHER, "Internal Error: AddressInfo info is wrong");
                                    notifyRetryPromptListener("100211003",
                                            mContext.getResources().getString(R.string.privilin_hmcp_network_no_data));
                                } else {
                                    // From here the access URL and signature that connect2Access
                                    // puts into its query string are stored, and
                                    // isAllowConnect2Access is set so that the connect below is
                                    // not refused.
                                    mRequestTime = 0;
                                    mMessageServerInfo = msgServInfo;
                                    if (mMessageServerInfo != null) {
                                        mAccessURL = mMessageServerInfo.socketUrl;
                                    }
                                    mSignature = getCloudServiceResult2.sign;
                                    isAllowConnect2Access = true;
                                    CountlyUtil.recordEvent("12121", (System.currentTimeMillis() - time) + "; apkType = "+ apkType
                                            + "; currentOPType = " + currentOPType
                                            + "; streamType = " + getCloudServiceResult2.streamType);

                                    LogUtils.d(TAG, "timeframe--getCloudServiceRequestV2--apkType-->onGetCloudServiceSuccess" + mSignature);
                                    mSaasListener.onGetCloudServiceSuccess(mCloudId, true, getCloudServiceResult2.resolutionId);
                                    //Cid缓存策略
                                    long interval = DataUtils.getSharedInstance(mContext).getPreferences("cid_cache_interval",
                                            Constants.DEFAULT_CID_CACHE_INTERVAL);
                                    CountDownUtil.createCidCacheTimer(mContext, interval);

                                    HmcpVideoView.setCloudServiceSuccess(true);
                                    LogUtils.d("cloudPlayInfo","isGetCloudServiceSuccess true");
                                    // Type 1 prepares the stream and also waits for a stream URL,
                                    // type 2 only prepares, and type 3 only waits. For the pooled
                                    // types, the WebRTC info is copied into addressInfo first so
                                    // the player receives both together.
                                    if (apkType == 1) {
                                        getCloudServiceResult2.addressInfo.webRtcInfo = getCloudServiceResult2.webRtcInfo;
                                        mSaasListener.playPreparation(apkType, getCloudServiceResult2.addressInfo);
                                        mSaasListener.waitStreamUrl("getCloudServiceV2 Success apkType : " + apkType);
                                    } else if (apkType == 2) {
                                        getCloudServiceResult2.addressInfo.webRtcInfo = getCloudServiceResult2.webRtcInfo;
                                        mSaasListener.playPreparation(apkType, getCloudServiceResult2.addressInfo);
                                    } else if (apkType == 3) {
                                        mSaasListener.waitStreamUrl("getCloudServiceV2 Success apkType : " + apkType);
                                    }
                                    connect2Access(currentOPType);
                                }
                            } else {
                                CountlyUtil.recordEvent("12122", "-1001");
                                notifyPlayerListener(ErrorType.OTHER, "Internal Error: Message server info is wrong");
                                notifyRetryPromptListener("100211006",
                                        mContext.getResources().getString(R.string.privilin_hmcp_saas_ws_error));
                            }
                        } else if (getCloudServiceResult2.code == 20106) {
                            mDeviceId = "";
                            mCloudId = "";
                            CountlyUtil.recordEvent("12122", getCloudServiceResult2.code + "");
                            DataUtils.getSharedInstance(mContext).putPreferences(KEY_PREFERENCE_DID, mDeviceId);
                            notifyPlayerListener(ErrorType.OTHER, "Failed to get cloud service v2");

                            if (TextUtils.isEmpty(getCloudServiceResult2.errorCode)) {
                                notifyRetryPromptListener("100104005"
                                        , mContext.getResources().getString(R.string.privilin_hmcp_did_error));
                            } else {
                                notifyRetryPromptListener(getCloudServiceResult2.errorCode, getCloudServiceResult2.errorMsg);
                            }
                        } else if (getCloudServiceResult2.code == 10212) {// 用户token失效
                            mCloudId = "";
                            CountlyUtil.recordEvent("12122", getCloudServiceResult2.code + "");
                            notifyRetryPromptListener(getCloudServiceResult2.errorCode, getCloudServiceResult2.errorMsg);
                            if (mPlayerListener != null) {
                                Message message = new Message();
                                message.type = 4;
                                MessagePayload payload = new MessagePayload();
                                payload.code = 101;
                                payload.uid = mUserInfo.userId;
                                payload.description = "User token invalid...";
                                message.payload = payload.toString();
                                mPlayerListener.onMessage(message);
                            }
                        } else if (getCloudServiceResult2.code == 20303) {
                            mCloudId = "";
                            DataUtils.getSharedInstance(mContext).putPreferences(CID_VALUE, "");
                            CountlyUtil.recordEvent("12122", "common code: " + getCloudServiceResult2.code);
                            final JSONObject errorJson = getJsonObject(getCloudServiceResult2.errorCode, getCloudServiceResult2.errorMsg, getCloudServiceResult2.stateChangeReason);
                            notifySaasListenerResponse(3, errorJson.toString());
                        }else {
                            LogUtils.e(TAG, "timeframe--getCloudServiceRequestV2--errorMsg-->" + getCloudServiceResult2.errorMsg);
                            mCloudId = "";
                            CountlyUtil.recordEvent("12122", "common code: " + getCloudServiceResult2.code);
                            notifyPlayerListener(ErrorType.OTHER, getCloudServiceResult2.msg);
                            notifyRetryPromptListener(getCloudServiceResult2.errorCode, getCloudServiceResult2.errorMsg);
                        }
                    } else {
                        mCloudId = "";
                        CountlyUtil.recordEvent("12122", "-1001");
                        notifyPlayerListener(ErrorType.OTHER, "Failed to get cloud service v2");
                        notifyRetryPromptListener("100211003",
                                mContext.getResources().getString(R.string.privilin_hmcp_network_no_data));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    isGetCloudServiceRequestV2Requesting = false;
                    mCloudId = "";
                    CountlyUtil.recordEvent("12122", "errorCode = " + errorCode + " errorMessage = " + errorMessage);
                    setResultNetData("211", "fail", errorCode + ":" + errorMessage, time);
                    notifyPlayerListener(ErrorType.OTHER, errorMessage);
                    if (errorCode == -1000) {
                        notifyRetryPromptListener("100211004",
                                mContext.getResources().getString(R.string.privilin_hmcp_parse_error));
                    } else if (errorCode == -1002) {
                        notifyRetryPromptListener("100211001",
                                mContext.getString(R.string.privilin_hmcp_net_error));
                    } else if (errorCode == -1003) {
                        notifyRetryPromptListener("100211001",
                                mContext.getResources().getString(R.string.privilin_hmcp_net_timeout));
                    } else if (errorCode == -1004) {
                        notifyRetryPromptListener("100211002",
                                mContext.getResources().getString(R.string.privilin_hmcp_net_timeout));
                    } else {
                        notifyRetryPromptListener("100211002",
                                mContext.getString(R.string.privilin_hmcp_net_error));
                    }
                }
            });

        } else {
            String error = mContext.getResources().getString(R.string.privilin_hmcp_SDK_parse_error);
            notifyRetryPromptListener("100099100", error);

            LogUtils.d(TAG, "getCloudServiceRequestV2----request----> mCToken = " + mCToken + ":mUserInfo == null");
            CountlyUtil.recordErrorEvent("getCloudServiceRequestV2() mcToken" + mCToken
                    + " mUserInfo = " + mUserInfo + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Builds the three-field error JSON. With org.json a null value removes its key, so absent
     * service fields are simply left out.
     */
    private JSONObject getJsonObject(String errorCode, String errorMessage, String stateChangeReason) {
        JSONObject errJsonObj = new JSONObject();
        try {
            errJsonObj.put(JSON_TAG_ERROR_CODE, errorCode);
            errJsonObj.put(JSON_TAG_ERROR_MESSAGE, errorMessage);
            errJsonObj.put(JSON_TAG_STATE_CHANGE_REASON, stateChangeReason);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.e(TAG, e.toString());
        }
        return errJsonObj;
    }

    /**
     * Decides whether the cached cid may be sent. The "never expire" interval accepts the cid
     * without looking at the expiry time. Otherwise the cid is valid only while now is before the
     * stored expiry; for example an expiry of 1000 ms accepts at 999 and rejects at 1000, and an
     * expired cid is erased from preferences.
     */
    private boolean isRequestWithCid() {
        long currentTime = System.currentTimeMillis();
        long expireTime = DataUtils.getSharedInstance(mContext).getPreferences("cid_cache_expire_time", 0L);
        long cidExpireTime = DataUtils.getSharedInstance(mContext).getPreferences("cid_cache_interval",
                Constants.DEFAULT_CID_CACHE_INTERVAL);
        if (cidExpireTime == Constants.NEVER_CID_CACHE_INTERVAL) {
            return true;
        }
        boolean isRequestWithCid = currentTime < expireTime;
        LogUtils.d(TAG, "currentTime: " + CountDownUtil.toDateStr(currentTime) + ", cidExpireTime: " + CountDownUtil.toDateStr(expireTime));

        if (!isRequestWithCid) {
            DataUtils.getSharedInstance(mContext).putPreferences(CID_VALUE, "");
        }

        return isRequestWithCid;
    }

    /**
     * Asks (action 217) whether the user still has a running game. The listener is called only for
     * code 0, with the channel list or null when empty. Other codes, null results and errors are
     * only recorded.
     */
    public void checkPlayingGameRequest(UserInfo userInfo, final OnGameIsAliveListener onGameIsAliveListener) {
        setUserInfo(userInfo);
        RequestCheckPlayingGame request = new RequestCheckPlayingGame();
        request.envType = "Formal";
        request.userInfo = mUserInfo2;
        final long time = System.currentTimeMillis();
        PostJson postJson = getPostJson(217, request, false, time);
        CountlyUtil.recordEvent("12093");
        LogUtils.d(TAG, "timeframe--checkPlayingGameRequest--request-->" + JSON.toJSONString(postJson));
        mVolleyManager.postRequest(postJson, CheckCloudServiceResult.class, new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                setResultNetData("217", "success", "", time);
                if (result != null) {
                    if (result.code == 0) {
                        CountlyUtil.recordEvent("12094", (System.currentTimeMillis() - time) + "");
                        CheckCloudServiceResult checkCloudServiceResult = (CheckCloudServiceResult) result;
                        if (checkCloudServiceResult.channelInfoList != null && checkCloudServiceResult.channelInfoList.size() > 0) {
                            onGameIsAliveListener.success(checkCloudServiceResult.channelInfoList);
                        } else {
                            onGameIsAliveListener.success(null);
                        }
                    } else {
                        CountlyUtil.recordEvent("12095", result.code + "");
                    }
                    LogUtils.d(TAG, "checkPlayingGameRequest--respone-->Success");
                } else {
                    CountlyUtil.recordEvent("12095", "-1001");
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                setResultNetData("217", "fail", errorCode + ":" + errorMessage, time);

                LogUtils.d(TAG, "checkPlayingGameRequest--respone-->onError-->" + errorMessage);
                CountlyUtil.recordEvent("12095", errorCode + "");
            }
        });
    }

    /**
     * Fetches configuration (action 108) for the package, or the general configuration when the
     * package name is empty. On code 0 it applies the result (init mode when the name is empty)
     * and calls onSuccess. Every failure path calls onFail and then
     * notifyGetConfigureErrorListener, which replays the cached configuration for non-empty
     * package names.
     */
    @Override
    public void getConfigure(final String packageName, final OnConfigListener configListener) {
        LogUtils.e(TAG, "getConfigure" + packageName);
        this.packageName = packageName;
        RequestConfigure requestConfigure = new RequestConfigure();
        requestConfigure.accessKeyId = mAccessKeyId;
        requestConfigure.packageName = packageName;
        requestConfigure.appChannel = mAppChannel;
        requestConfigure.envType = "Formal";
        // Streaming types are sent only for a specific game; the general configuration request
        // omits them.
        if (!TextUtils.isEmpty(packageName)) {
            ArrayList<String> list = new ArrayList<>();
            list.add(streamType);
            requestConfigure.streamingTypes = list;
        }
        final long time = System.currentTimeMillis();
        PostJson postJson = getPostJson(108, requestConfigure, false, time);
        CountlyUtil.recordEvent("12084");
        LogUtils.d(TAG, "timeframe--getConfigure---request--->" + JSON.toJSONString(postJson));
        // Taken into a local, so the request goes through the manager that existed when it was
        // built.
        IVolley volleyManager = mVolleyManager;
        OnVolleyListener listener = new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                setResultNetData("108", "success", "", time);
                if (result != null) {
                    ConfigureResult configureResult = (ConfigureResult) result;
                    LogUtils.d(TAG, packageName + "timeframe--:getConfigure---respone--->" + JSON.toJSONString(configureResult));
                    if (configureResult.code == 0) {
                        CountlyUtil.recordEvent("12080", (System.currentTimeMillis() - time) + "");
                        handleConfigureMetaInfo(configureResult, TextUtils.isEmpty(packageName));
                        configListener.onSuccess();
                    } else {
                        LogUtils.e(TAG, "timeframe--getConfigure--errorMsg-->" + configureResult.errorMsg);
                        CountlyUtil.recordEvent("12081", configureResult.code + "");
                        notifyPlayerListener(ErrorType.OTHER, configureResult.msg);
                        configListener.onFail(configureResult.msg);
                        notifyGetConfigureErrorListener(packageName);
                        notifyRetryPromptListener(configureResult.errorCode, configureResult.errorMsg);
                    }
                } else {
                    CountlyUtil.recordEvent("12081", "-1001");
                    notifyPlayerListener(ErrorType.OTHER, "Failed to get config");
                    String errorConfigure = mContext.getResources().getString(R.string.privilin_hmcp_network_no_data);
                    configListener.onFail(errorConfigure);
                    notifyGetConfigureErrorListener(packageName);
                    notifyRetryPromptListener("100108004", mContext.getString(R.string.privilin_hmcp_errorMsg_null));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                CountlyUtil.recordEvent("12081", errorCode + "-" + (TextUtils.isEmpty(errorMessage) ? "null" : errorMessage));
                setResultNetData("108", "fail", errorCode + ":" + errorMessage, time);
                notifyPlayerListener(ErrorType.OTHER, errorMessage);
                // Detailed JSON error messages are produced only for the general configuration. A
                // game-specific request reports the plain network error 100108001, since it can
                // fall back to the cached configuration.
                if (TextUtils.isEmpty(packageName)) {
                    try {
                        JSONObject errJsonObj = new JSONObject();
                        if (errorCode == -1000) {
                            errJsonObj.put("message", mContext.getResources().getString(R.string.privilin_hmcp_parse_error));
                            errJsonObj.put("volleyMessage", errorMessage);
                            notifyRetryPromptListener("100108004", errJsonObj.toString());
                        } else if (errorCode == -1002) {
                            errJsonObj.put("message", mContext.getResources().getString(R.string.privilin_hmcp_net_error));
                            errJsonObj.put("volleyMessage", errorMessage);
                            notifyRetryPromptListener("100108001", errJsonObj.toString());
                        } else if (errorCode == -1003) {
                            errJsonObj.put("message", mContext.getResources().getString(R.string.privilin_hmcp_net_timeout));
                            errJsonObj.put("volleyMessage", errorMessage);
                            errJsonObj.put("startTime",time);
                            errJsonObj.put("errorTime",System.currentTimeMillis());
                            notifyRetryPromptListener("100108002", errJsonObj.toString());
                        } else {
                            errJsonObj.put("message", mContext.getResources().getString(R.string.privilin_hmcp_net_timeout));
                            errJsonObj.put("volleyMessage", errorMessage);
                            notifyRetryPromptListener("100108002", errJsonObj.toString());
                        }
                    } catch (JSONException e) {
                        LogUtils.e(TAG, e.toString());
                        notifyRetryPromptListener("100108001", mContext.getString(R.string.privilin_hmcp_net_error));
                    }
                } else {
                    notifyRetryPromptListener("100108001", mContext.getString(R.string.privilin_hmcp_net_error));
                }
                configListener.onFail(errorMessage);
                notifyGetConfigureErrorListener(packageName);
            }
        };
        volleyManager.postRequest(postJson, ConfigureResult.class, listener);
    }

    /**
     * Starts a bandwidth test on the URL and returns its FileDownloadUtil, which the caller stores
     * in mFileDownloadUtil. A positive duration is used as is and skips all configured settings.
     * Otherwise the bw_check_* values from the meta map set duration, skip count and coefficients,
     * each parsed as float and truncated where the field is an int (for example "12.7" gives 12).
     */
    public FileDownloadUtil speedTest(String url, int duration, FileDownloadUtil.OnSpeedTestCompletionListener listener) {
        LogUtils.d(TAG, "speed test->start to speed test");

        // 生成测速的URL信息
        SpeedGather.URLInfo urlInfo = new SpeedGather.URLInfo();
        urlInfo.url = url;
        try {
            if (duration > 0) {
                urlInfo.playTime = duration;
            } else if (mMetaMap != null){
                String bw_check_duration = mMetaMap.get("bw_check_duration");//测速总时长(秒)
                String bw_check_skipNumber = mMetaMap.get("bw_check_skipNumber");//采样时跳过的数据个数
                String bw_check_peakRateCoefficient = mMetaMap.get("bw_check_peakRateCoefficient");//峰值倍率系数
                String bw_check_standardDeviationCoefficient = mMetaMap.get("bw_check_standardDeviationCoefficient");//标准差系数

                if (!TextUtils.isEmpty(bw_check_duration)) {
                    urlInfo.playTime = (int) Float.parseFloat(bw_check_duration);
                }

                if (!TextUtils.isEmpty(bw_check_skipNumber)) {
                    urlInfo.skipNumber = (int) Float.parseFloat(bw_check_skipNumber);
                }

                if (!TextUtils.isEmpty(bw_check_peakRateCoefficient)) {
                    urlInfo.peakRateCoefficient = Float.parseFloat(bw_check_peakRateCoefficient);
                }

                if (!TextUtils.isEmpty(bw_check_standardDeviationCoefficient)) {
                    urlInfo.standardDeviationCoefficient = Float.parseFloat(bw_check_standardDeviationCoefficient);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CountlyUtil.recordErrorEvent("speedTest::NumberFormatException");
        }

        // A running test is stopped and a stop event recorded before the new one starts, so two
        // tests never measure at the same time.
        if (mFileDownloadUtil != null) {
            // 立即停止之前的测速
            mFileDownloadUtil.stopSpeedTest();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", "stop");
                jsonObject.put("stopByApp", "0");
                jsonObject.put("msg", "stop last speed task");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CountlyUtil.recordEvent("13704",jsonObject.toString());
            LogUtils.d(TAG, "speed test->stop the last speed test task");
        }

        // 每次都创建并启动新的测速任务
        FileDownloadUtil fileDownloadUtil = new FileDownloadUtil();
        fileDownloadUtil.setURLInfo(urlInfo);
        fileDownloadUtil.speedTest(mContext, listener);

        return fileDownloadUtil;
    }

    /**
     * Does nothing when no test has been started.
     */
    public void stopSpeedTesting() {
        if(mFileDownloadUtil == null) {
            return;
        }

        LogUtils.d(TAG, "speed test->stop speed test called");
        mFileDownloadUtil.stopSpeedTest();
    }

    /**
     * Same as the full overload with an empty routing IP.
     */
    public void getSpecialInfo(int duration, String clientISP, String clientProvince, String clientCity, final OnSpeedTestCallBackListener listener) {
        getSpecialInfo(duration, clientISP,clientProvince, clientCity, "", listener);
    }

    /**
     * Fetches a speed test URL and minimum speed (action 110, which skips the device id check) and
     * then runs the test. Only a finished test can report "not satisfied". A missing URL, a
     * non-zero code, a null result or a request error all report satisfied with speed 0, so these
     * failures do not block the caller.
     */
    public void getSpecialInfo(int duration, String clientISP, String clientProvince, String clientCity,String routingIp, final OnSpeedTestCallBackListener listener) {
        final RequestSpecialInfo request = new RequestSpecialInfo();
        request.type = 1;
        request.clientISP = clientISP;
        request.clientProvince = clientProvince;
        request.clientCity = clientCity;
        request.routingIp = routingIp;
        if(Constants.DEMO_TEST_INTERFACE_ID > 0) {
            request.demoTestInterfaceId = Constants.DEMO_TEST_INTERFACE_ID;
            request.demoTest = true;
            if(Constants.DEMO_TEST_INSTANCE_ID > 0) {
                request.demoTestInstanceId = Constants.DEMO_TEST_INSTANCE_ID;
            }
        }

        final long time = System.currentTimeMillis();
        PostJson postJson = getPostJson(110, request, true, time);
        LogUtils.e(TAG, "timeframe--getSpecialInfo---request--->" + JSON.toJSONString(postJson));
        CountlyUtil.recordEvent("13701");
        mVolleyManager.postRequest(postJson, ResponseSpecialInfo.class, new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                setResultNetData("110", "success", "", time);
                Map<String, Object> eventMap = new HashMap<>();
                if (result != null) {
                    ResponseSpecialInfo ri = (ResponseSpecialInfo) result;
                    LogUtils.d(TAG, "timeframe--:getSpecialInfo---respone--->" + JSON.toJSONString(ri));
                    if (ri.code == 0) {
                        if (TextUtils.isEmpty(ri.url)) {
                            eventMap.clear();
                            eventMap.put("errorCode", "100110003");
                            eventMap.put("errorMsg", "url is null");
                            CountlyUtil.recordEvent("13703", JsonUtil.getJsonObj(eventMap).toString());
                            // Without a URL the minimum speed is still passed on; a missing or
                            // non-integer value becomes 0.
                            String minimum_speed = ri.minimumSpeed;
                            int minimum_speed_int =0;
                            if(!TextUtils.isEmpty(minimum_speed)){
                                try{
                                    minimum_speed_int = Integer.parseInt(minimum_speed);
                                }catch (NumberFormatException e){
                                    minimum_speed_int = 0;
                                }
                            }
                            listener.onComplete(true, 0, minimum_speed_int);
                        } else {
                            String url = ri.url;
                            String minimum_speed = ri.minimumSpeed;
                            eventMap.clear();
                            eventMap.put("url", url);
                            eventMap.put("minimum_speed", minimum_speed==null?"":minimum_speed);
                            CountlyUtil.recordEvent("13702", JsonUtil.getJsonObj(eventMap).toString());

                            eventMap.clear();
                            eventMap.put("status", "start");
                            eventMap.put("duration", duration);
                            CountlyUtil.recordEvent("13704", JsonUtil.getJsonObj(eventMap).toString());
                            mFileDownloadUtil = speedTest(url, duration, new FileDownloadUtil.OnSpeedTestCompletionListener() {
                                @Override
                                public void onCompletion(float speed, SpeedGather gather) {
                                    int minimum_spd = 0;
                                    if(!TextUtils.isEmpty(minimum_speed)){
                                        try{
                                            minimum_spd = Integer.parseInt(minimum_speed);
                                        }catch (NumberFormatException e){
                                            minimum_spd = 0;
                                        }
                                    }

                                    // Speed is compared against the integer minimum and reported
                                    // truncated. For example, minimum "20" and a speed of 18.5
                                    // give isSatisfied false, reported as 18.
                                    boolean isSatisfied = speed >= minimum_spd;
                                    eventMap.clear();
                                    eventMap.put("url", url);
                                    eventMap.put("minimum_speed", minimum_speed==null?"":minimum_speed);
                                    eventMap.put("duration", duration);

                                    listener.onComplete(isSatisfied, (int)speed, minimum_spd);
                                    if (isSatisfied) {
                                        eventMap.put("status", "finish");
                                        eventMap.put("speed", speed);
                                    } else {
                                        eventMap.put("status", "error");
                                        eventMap.put("msg", "speed < 0 || gather == null");
                                    }
                                    CountlyUtil.recordEvent("13704", JsonUtil.getJsonObj(eventMap).toString());
                                }
                            });
                        }
                    } else {
                        String errorMsg = mContext.getResources().getString(R.string.privilin_hmcp_network_no_data);
                        eventMap.clear();
                        eventMap.put("errorCode", "100110003");
                        eventMap.put("errorMsg", errorMsg);
                        CountlyUtil.recordEvent("13703", JsonUtil.getJsonObj(eventMap).toString());
                        listener.onComplete(true, 0, 0);
                    }
                } else {
                    String errorMsg = mContext.getResources().getString(R.string.privilin_hmcp_network_no_data);
                    eventMap.clear();
                    eventMap.put("errorCode", "100110003");
                    eventMap.put("errorMsg", errorMsg);
                    CountlyUtil.recordEvent("13703", JsonUtil.getJsonObj(eventMap).toString());
                    listener.onComplete(true, 0, 0);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                setResultNetData("110", "fail", errorCode + ":" + errorMessage, time);
                String errorMsg;
                long timeoutMs = -1;
                String errorId;
                // -1000 is reported as 100110004 and -1002 as 100108001. Any other code is treated
                // as a timeout (100108002) together with the elapsed milliseconds; the other cases
                // record -1 for elapsed time.
                if (errorCode == -1000) {
                    errorMsg = mContext.getResources().getString(R.string.privilin_hmcp_parse_error);
                    errorId="100110004";
                } else if (errorCode == -1002) {
                    errorMsg = mContext.getResources().getString(R.string.privilin_hmcp_net_error);
                    errorId="100108001";
                } else {
                    errorMsg = mContext.getResources().getString(R.string.privilin_hmcp_net_timeout);
                    timeoutMs=System.currentTimeMillis()-time;
                    errorId="100108002";
                }
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("errorCode", errorId);
                eventMap.put("errorMsg", errorMsg);
                eventMap.put("httpStatusCode", errorCode);
                eventMap.put("httpMsg", errorMessage);
                eventMap.put("timeoutMS", timeoutMs);
                CountlyUtil.recordEvent("13703", JsonUtil.getJsonObj(eventMap).toString());
                listener.onComplete(true, 0, 0);
            }
        });
    }


    /**
     * 获取游戏主机区域信息及SDK调度地址
     *
     * @param clientISP 请求数据的ISP信息
     * @param clientProvince 请求数据的省份信息
     * @param clientCity 请求数据的城市信息
     * @param routingIp 请求的服务节点IP
     * @param listener  返回主机IP和SDK调度地址
     */
    public void getSpecialInfo(String clientISP, String clientProvince, String clientCity, String routingIp, final OnIdcQueryCallBackListener listener) {
        // The request reuses action 110 but does not add the demo-test fields. Success requires
        // both a URL and an IP; each missing value fails with its own message.
        RequestSpecialInfo request = new RequestSpecialInfo();
        request.type = 1;
        request.clientISP = clientISP;
        request.clientProvince = clientProvince;
        request.clientCity = clientCity;
        request.routingIp = routingIp;
        final long time = System.currentTimeMillis();
        PostJson postJson = getPostJson(110, request, true, time);
        LogUtils.e(TAG, "timeframe--getSpecialInfo---request--->" + JSON.toJSONString(postJson));
        mVolleyManager.postRequest(postJson, ResponseSpecialInfo.class, new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                setResultNetData("110", "success", "", time);
                if (result != null) {
                    ResponseSpecialInfo ri = (ResponseSpecialInfo) result;
                    LogUtils.d(TAG, "timeframe--:getSpecialInfo---respone--->" + JSON.toJSONString(ri));
                    if (ri.code == 0) {
                        if (TextUtils.isEmpty(ri.url)) {
                            listener.fail("url is null");
                        } else if (TextUtils.isEmpty(ri.ip)) {
                            listener.fail("ip is null");
                        } else {
                            listener.success(ri.url,ri.ip);
                        }
                    } else {
                        String errorMsg = mContext.getResources().getString(R.string.privilin_hmcp_network_no_data);
                        listener.fail(concatErrorCode(errorMsg, "100110003"));
                    }
                } else {
                    String errorMsg = mContext.getResources().getString(R.string.privilin_hmcp_network_no_data);
                    listener.fail(concatErrorCode(errorMsg, "100110003"));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                setResultNetData("110", "fail", errorCode + ":" + errorMessage, time);
                if (errorCode == -1000) {
                    listener.fail(concatErrorCode(mContext.getResources().getString(R.string.privilin_hmcp_parse_error), "100110004"));
                } else if (errorCode == -1002) {
                    listener.fail(concatErrorCode(mContext.getString(R.string.privilin_hmcp_net_error), "100108001"));
                } else {
                    listener.fail(concatErrorCode(mContext.getResources().getString(R.string.privilin_hmcp_net_timeout), "100108002"));
                }
            }
        });
    }

    /**
     * Appends the code, and the cloud id when one is held, in brackets. For example, message "Net
     * error" with code "100108001" and cid "42" gives "Net error[100108001-42]"; with no cid it
     * gives "Net error[100108001]". An empty code returns the message unchanged.
     */
    public String concatErrorCode(String errorMsg, String errorCode){
        return TextUtils.isEmpty(errorCode)? errorMsg : errorMsg+"["+( TextUtils.isEmpty(mCloudId)? errorCode : errorCode+"-"+mCloudId)+"]";
    }

    /**
     * AccessService服务
     */
    @Override
    public void connect2Access(final int opType) {
        if (!isAllowConnect2Access) {
            mRequestTime = 0;
            LogUtils.e(TAG, "connect2Access-----not allow");
            return;
        }
        CountlyUtil.recordEvent("12088", opType);
        StringBuilder builder = new StringBuilder();
        builder.append("uid=" + mUserInfo.userId).append("&cid=" + mCloudId).append
                ("&did=" + mDeviceId).append("&appId=" + mAccessKeyId).append
                ("&sign=" + mSignature);
        // A non-empty access URL set on HmcpManager replaces the one from the service response;
        // otherwise mAccessURL is kept.
        if(TextUtils.isEmpty(HmcpManager.getInstance().getAccessUrl())){
            String accessUrlStr = "";
            if(!TextUtils.isEmpty(accessUrlStr)){
                mAccessURL = accessUrlStr;
            }
        }else {
            mAccessURL = HmcpManager.getInstance().getAccessUrl();
        }
        final long time = System.currentTimeMillis();

        final String accessUrl = mAccessURL + "/websocket?" + builder.toString();
        setStartNetData("access", accessUrl, time);
        LogUtils.e(TAG, "timeframe--connect2Access-----connect2Access----->start = "+isAccessWebSocketConnected);
        LogUtils.e(WebSocketConnection.TAG, "start connect2Access, accessUrl=" + accessUrl+",当前连接状态:"+isAccessWebSocketConnected);
        mWebSocketManager.connect2Access(accessUrl, new WebSocketManager.SimpleAccessConnectionHandler() {
            @Override
            public void onConnect(boolean isReconnect) {
                LogUtils.e(WebSocketConnection.TAG, "connect2Access onConnect：" + accessUrl+",目前连接状态:"+isAccessWebSocketConnected+",是否重连:"+isReconnect);
                LogUtils.e(TAG, "timeframe--connect2Access----->onConnect Success = "+isAccessWebSocketConnected+", "+isReconnect);
                setResultNetData("access", "success", "", time);
                isAccessWebSocketConnected = true;
                // Only the first connection reports response type 1 to the SAAS listener; a
                // reconnect just updates the connected flag.
                if (isReconnect) {
                    LogUtils.e(TAG, "timeframe--connect2Access----->onConnect Success = reconnect, nothing to do");
                } else {
                    CountlyUtil.recordEvent("12089", (System.currentTimeMillis() - time) + "; opType = " + opType);
                    notifySaasListenerResponse(1, null);
                }
            }

            @Override
            public void onDisconnect(int code, String reason, boolean isReconnect) {
                LogUtils.e(WebSocketConnection.TAG, "connect2Access onDisconnect：" + accessUrl+",目前连接状态:"+isAccessWebSocketConnected+",errorCode:"+code+",reason:"+reason);
                // After stopCloudService a disconnect is expected, so it is neither timed nor
                // reported.
                if(isStopPlay){
                    // 如果是手动stop的就不做任何回调
                    return;
                }
                setResultNetData("access", "fail", code + ":" + reason, time);
                LogUtils.e(TAG, "connect2Access----->onDisconnect");
                isAccessWebSocketConnected = false;
                // Response type -1 is sent only when the websocket layer flags the disconnect as a
                // reconnect case; other disconnects only clear the connected flag.
                if (isReconnect) {
                    LogUtils.e(TAG, "connect2Access----->onDisconnect--"+" mRequestTime = "+mRequestTime);
                    String reasonStr = StringUtils.replaceSpecialStr(reason);
                    notifySaasListenerResponse(-1, null);
                    CountlyUtil.recordEvent("12090", code+" , "+reasonStr);
                }
            }

            @Override
            public void onHeartBeatSuccess() {//此为webSocket底层协议进行ping的响应成功
                // Response type 2 reports each successful protocol-level ping.
                notifySaasListenerResponse(2, null);
                LogUtils.e(WebSocketConnection.TAG, "connect2Access onHeartBeatSuccess："+accessUrl);
            }

            @Override
            public void onTextMessage(String payload) {
                LogUtils.e(WebSocketConnection.TAG, "connect2Access-----onTextMessage----->" + payload);
                // Messages arriving while stopped or without a listener are recorded as an error
                // event; messages arriving while stopped are then discarded.
                if (isStopPlay || mSaasListener == null) {
                    // 状态异常时记录错误事件
                    CountlyUtil.recordErrorEvent("onTextMessage in bad status; isStopPlay = "
                        + isStopPlay + "; mSaasListener = " + mSaasListener + "; payload = " + payload);
                }
                if (isStopPlay) {
                    // 在已经stop的状态下不处理数据
                    return;
                }
                LogUtils.d(TAG, "connect2Access-----onTextMessage----->" + payload);
                // 返回的数据
                if (mSaasListener != null) {
                    mSaasListener.handleMessage(payload);
                }
            }
        });
    }

    /**
     * 切换清晰度
     *
     * @param resolutionID
     * @param bitRate
     */
    @Override
    public void switchResolution(String resolutionID, int bitRate) {
        LogUtils.d(TAG, "switchResolution===resolutionID == >" + resolutionID+": mBitRate = "+bitRate);
        mResolutionID = resolutionID;
        mBitRate = bitRate;
        getCloudService(QUEUE_DEFAULT, OPTYPE_RESOLUTION);
    }

    /**
     * 刷新云服务
     *
     * @param confirm 标记状态
     * @param opType  标记类型 0表示普通类型,1表示refresh类型,2表示切换清晰度
     */
    @Override
    public void getCloudService(final int confirm, final int opType) {
        if (opType != OPTYPE_REFRESH && opType != OPTYPE_NORMAL) {
            getCloudService(confirm, opType, "");
        } else if (mIsAllowCompatibleIPV6) {
            getPublicIPV4(new OnGetPublicIPV4Listener() {
                @Override
                public void success(String ipv4) {
                    getCloudService(confirm, opType, ipv4);
                }

                @Override
                public void fail(String error) {
                    getCloudService(confirm, opType, "");
                }
            });
        } else {
            getCloudService(confirm, opType, "");
        }
    }

    /**
     * Refreshes the held instance (action 201). The envelope carries the cloud id as randomKey and
     * is encrypted with the secret key from the instance grant. The call is skipped without a
     * cloud id or without a network connection. A confirm value other than QUEUE_CONFIRM prepares
     * the stream from the response; other failures drop the websocket, and a failed resolution
     * switch reports response type 201.
     */
    public void getCloudService(final int confirm, final int opType, final String ipv4) {
        LogUtils.d(TAG, "==getCloudService () confirm : " + confirm + " opType : " + opType);
        if (TextUtils.isEmpty(mCloudId)) {
            // 防止还没获取到cloudid的时候到了getCloudService
            return;
        }

        boolean networkConnected = NetworkUtil.isNetworkConnected(mContext);
        if (!networkConnected) {
            mRequestTime = 0;
            LogUtils.e(TAG, "getCloudService-----Network unavailable");
            return;
        }
        LogUtils.e(TAG, "getCloudService-----Network available");
        // Stored before building the request, because setAuthUrl reads them for the reporting URL
        // of action 201.
        this.opType = opType;
        this.confirm = confirm;
        GetCloudServiceParameters parameters = new GetCloudServiceParameters();
        parameters.cloudId = mCloudId;
        parameters.appId = mAppId;
        parameters.appName = mAppName;
        parameters.appChannel = mAppChannel;
        parameters.signature = mSignature;
        parameters.playingTime = mPlayTime;
        parameters.priority = mPriority;
        parameters.confirm = confirm;
        parameters.resolution = mResolutionID;
        parameters.knockKnock = "";
        parameters.opType = opType;
        parameters.payStr = mPayStr;
        parameters.bitRate = mBitRate;
        parameters.clientType = 2;
//        依据方向进行判定
        parameters.orientation = mOrientation == ScreenOrientation.LANDSCAPE ? 0 : 1;
        parameters.envType = "Formal";
        parameters.isArchive = mArchive;
        parameters.syncRefresh = true;
        parameters.clientISP = clientISP;
        parameters.clientProvince = clientProvince;
        parameters.clientCity = clientCity;
        parameters.viewResolution = getViewResolutionStr(mViewResolutionWidth, mViewResolutionHeight);
        parameters.routingIp = ipv4;
        final long time = System.currentTimeMillis();
        PostJson postJson = getPostJson(201, parameters, false, time);
        SendSceneState.applyCloudInstance(mContext, mPlayerListener);
        CountlyUtil.recordEvent("12083","confirm = "+confirm+"; opType = "+opType);
        LogUtils.e(TAG, "timeframe--getCloudService--request-->" + JSON.toJSONString(postJson));
        HmcpVideoView.resetCloudPlayInfo();
        mVolleyManager.postRequest(postJson, GetCloudServiceResult.class, new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                setResultNetData("201", "success", "", time);
                if (result != null) {
                    GetCloudServiceResult getCloudServiceResult = (GetCloudServiceResult) result;
                    LogUtils.e(TAG, "timeframe--getCloudService--respone-->status = " + JSON.toJSONString(getCloudServiceResult
                    ));
                    if (getCloudServiceResult.code == 0) {
                        HmcpVideoView.setCloudServiceSuccess(true);
                        LogUtils.d("cloudPlayInfo","isGetCloudServiceSuccess true");
                        CountlyUtil.recordEvent("12074",(System.currentTimeMillis() - time)+" ; mSaasListener = "+mSaasListener);
                        if (mSaasListener != null) {
                            LogUtils.i(TAG, "timeframe--mSaasListener===opType ==>>" + opType);
                            mSaasListener.onGetCloudServiceSuccess(mCloudId, false, getCloudServiceResult.resultId);
                            // Stream source priority: complete RTMP-style address info (video,
                            // audio and input URLs) first, then complete WebRTC info (relay,
                            // signal and room), wrapped in a new address object if none came back;
                            // otherwise the player waits for a stream URL.
                            if(confirm != QUEUE_CONFIRM){
                                if(getCloudServiceResult.addressInfo != null && !TextUtils.isEmpty(getCloudServiceResult.addressInfo.videoUrl) && !TextUtils.isEmpty(getCloudServiceResult.addressInfo.audioUrl) &&  !TextUtils.isEmpty(getCloudServiceResult.addressInfo.inputUrl)){
                                    mSaasListener.playPreparation(2, getCloudServiceResult.addressInfo);
                                }else if(getCloudServiceResult.wWebRtcInfo != null && !TextUtils.isEmpty(getCloudServiceResult.wWebRtcInfo.coTurnUrl)
                                        && !TextUtils.isEmpty(getCloudServiceResult.wWebRtcInfo.signalUrl) && !TextUtils.isEmpty(getCloudServiceResult.wWebRtcInfo.roomId)){
                                    if (getCloudServiceResult.addressInfo == null) {
                                        getCloudServiceResult.addressInfo = new PlayStreamPayloadData();
                                    }
                                    getCloudServiceResult.addressInfo.webRtcInfo = getCloudServiceResult.wWebRtcInfo;
                                    mSaasListener.playPreparation(2, getCloudServiceResult.addressInfo);
                                }else {
                                    mSaasListener.waitStreamUrl("getCloudService Success opType : " + opType + " confirm : "+ confirm);
                                    LogUtils.i(TAG, "syncRefresh = true, but addressInfo = null;");
                                }
                            }
                        }
                    } else if (getCloudServiceResult.code == 20126) {
                        mCloudId = "";
                        DataUtils.getSharedInstance(mContext).putPreferences(CID_VALUE, "");
                        CountlyUtil.recordEvent("12075", "common code: " + getCloudServiceResult.code);
                        final JSONObject errorJson = getJsonObject(getCloudServiceResult.errorCode, getCloudServiceResult.errorMsg, getCloudServiceResult.stateChangeReason);
                        notifySaasListenerResponse(3, errorJson.toString());
                    } else {
                        CountlyUtil.recordEvent("12075", getCloudServiceResult.code + "");
                        notifyPlayerListener(ErrorType.OTHER, getCloudServiceResult.msg);
                        notifyRetryPromptListener(getCloudServiceResult.errorCode, getCloudServiceResult.errorMsg);
                        LogUtils.e(TAG, "timeframe--getCloudService-->error");
                        mWebSocketManager.disconnect();
                        if (opType == OPTYPE_RESOLUTION) {
                            notifySaasListenerResponse(201, null);
                        }
                    }
                } else {
                    CountlyUtil.recordEvent("12075", "-1001");
                    LogUtils.e(TAG, "timeframe--getCloudService--result--> null");
                    notifyPlayerListener(ErrorType.OTHER, "Failed to get cloud service");
                    if (opType == OPTYPE_RESOLUTION) {
                        notifySaasListenerResponse(201, null);
                    }
                    notifyRetryPromptListener("100201003"
                            , mContext.getResources().getString(R.string.privilin_hmcp_network_no_data));
                    mWebSocketManager.disconnect();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                CountlyUtil.recordEvent("12075","errorCode = "+errorCode+" errorMessage = "+errorMessage);
                setResultNetData("201", "fail", errorCode + ":" + errorMessage, time);
                LogUtils.d(TAG, "getCloudService-->onError");
                // A failed resolution switch only reports response type 201 and leaves the
                // websocket connected; other failures report the error and disconnect.
                if (opType == OPTYPE_RESOLUTION) {
                    CountlyUtil.recordEvent("12092","errorCode = "+errorCode+" errorMessage = "+errorMessage);
                    notifySaasListenerResponse(201, null);
                    LogUtils.e(TAG, "getCloudService-->onError, switchResolution : failed");
                } else {
                    SendSceneState.applyCloudInstanceFail(mContext, mPlayerListener);
                    notifyPlayerListener(ErrorType.OTHER, errorMessage);
                    // -1000 gives 100201004, -1002 and -1003 give 100201001, and -1004 and any
                    // other code give 100201002.
                    if (errorCode == -1000) {
                        notifyRetryPromptListener("100201004"
                                , mContext.getResources().getString(R.string.privilin_hmcp_parse_error));
                    } else if (errorCode == -1002) {
                        notifyRetryPromptListener("100201001"
                                , mContext.getString(R.string.privilin_hmcp_net_error));
                    } else if (errorCode == -1003) {
                        notifyRetryPromptListener("100201001"
                                , mContext.getString(R.string.privilin_hmcp_net_error));
                    } else if (errorCode == -1004) {
                        notifyRetryPromptListener("100201002"
                                , mContext.getString(R.string.privilin_hmcp_net_error));
                    } else {
                        notifyRetryPromptListener("100201002"
                                , mContext.getResources().getString(R.string.privilin_hmcp_net_timeout));
                    }
                    mWebSocketManager.disconnect();

                }
            }
        });
    }

    /**
     * 停止CloudService
     */
    @Override
    public void stopCloudService() {
        LogUtils.d(TAG, "==stopCloudService");
        isStopPlay = true;// 避免收到连接服务的回调
        if(mVolleyManager != null) {
            mVolleyManager.setIsStop(true);
        }
        isAllowConnect2Access(false);

        if (TextUtils.isEmpty(mCloudId)) {
            LogUtils.d(TAG, "timeframe--stopCloudService--request-->mCloudId isEmpty");
            return;
        }
        StopServiceParameters parameters = new StopServiceParameters();
        parameters.cloudId = mCloudId;
        parameters.envType = "Formal";
        // Negative archive minimums are sent as 0, and the shared value is reset so the next stop
        // request does not reuse it.
        parameters.archiveMinSeconds = Math.max(mArchiveMinSeconds, 0);
        mArchiveMinSeconds = 0;

        final long time = System.currentTimeMillis();
        // Built before the cloud id is cleared below, because action 202 sends the cloud id as its
        // randomKey and the reporting URL includes it.
        PostJson postJson = getPostJson(202, parameters, false, time);
        LogUtils.e(TAG, "timeframe--stopCloudService--request-->" + JSON.toJSONString(postJson));
        CountlyUtil.recordEvent("12091");
        if(mVolleyManager == null) {
            mVolleyManager = getVolleyManager(mContext);
        }
        isGetCloudServiceRequestV2Requesting = false;
        // The cid is forgotten before the response arrives, so a new application cannot reuse an
        // instance that is being stopped.
        mCloudId = null;
        CountlyUtil.mCloudID = "";
        DataUtils.getSharedInstance(mContext).putPreferences(CID_VALUE, "");
        mVolleyManager.postRequest(postJson, StopServiceResult.class, new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                setResultNetData("202", "success", "", time);
                if (result != null) {
                    if (result.code == 0) {
                        CountlyUtil.recordEvent("12076", (System.currentTimeMillis() - time) + "");

                    } else {
                        CountlyUtil.recordEvent("12077", result.code + "");
                    }

                } else {
                    CountlyUtil.recordEvent("12077", "-1001");
                }

                LogUtils.d(TAG, "stopCloudService--respone-->Success");
                quitVolleyManager();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                setResultNetData("202", "fail", errorCode + ":" + errorMessage, time);
                LogUtils.d(TAG, "stopCloudService--respone-->onError-->" + errorMessage);
                notifyPlayerListener(ErrorType.OTHER, errorMessage);
                CountlyUtil.recordEvent("12077", errorCode + "");
                quitVolleyManager();
            }
        });
    }

    /**
     * Clears and drops the volley manager; getVolleyManager creates a new one on its next call.
     */
    private void quitVolleyManager() {
        if (mVolleyManager != null) {
            LogUtils.i(TAG, "====quitVolleyManager==");
            mVolleyManager.clear();
            mVolleyManager = null;
        }
    }

    /**
     * Puts the longer side first, whatever the orientation: 1080 by 1920 and 1920 by 1080 both
     * give "1920x1080". A zero or negative dimension gives "".
     */
    private String getViewResolutionStr(int width, int height) {
        if (width <= 0 || height <= 0) {
            return "";
        }
        if (width > height) {
            return width + "x" + height;
        }
        return height + "x" + width;
    }

    /**
     * 生成请求数据
     *
     * @param actionId        当前的动作ID
     * @param parameters      当前的动作请求参数
     * @param deviceIdChecked 为true时不检查设备ID是否有效
     * @param time            请求数据的时间
     * @return 设备ID无效时返回null
     */
    private PostJson getPostJson(int actionId, IParameter parameters, boolean deviceIdChecked,
                                 final long time) {
        if (!deviceIdChecked && "0".equals(mDeviceId)) {
            notifyRetryPromptListener("100104005"
                    , mContext.getResources().getString(R.string.privilin_hmcp_SDK_parse_error));
            return null;
        }
        return getPostJson(actionId, parameters, time);
    }

    /**
     * Builds the request envelope: action info in plain form, and client info, device info and
     * parameters each serialised and AES-encrypted with the key chosen for this action id. It also
     * sets the reporting URL on the volley manager.
     */
    private PostJson getPostJson(int actionId, IParameter parameters, final long time) {
        PostJson postJson = new PostJson();
        ActionInfo actionInfo = new ActionInfo();
        actionInfo.protocolVersion = "3.0.10";
        // Transaction id is the current time in milliseconds plus a random 0..9999, as a decimal
        // string.
        actionInfo.transactionId = String.valueOf(System.currentTimeMillis() + new Random().nextInt(10000));
        actionInfo.actionId = actionId;
        actionInfo.deviceId = mDeviceId;
        actionInfo.sdkType = 2;
        // Client transaction id is CountlyUtil's transid, with ".seq" appended when the sequence
        // is positive; for example "abc" with sequence 3 gives "abc.3".
        actionInfo.clientTransId = CountlyUtil.mTransid + (CountlyUtil.mSEQ > 0 ? ("." + CountlyUtil.mSEQ) : "");

//        根据ActionId，判断最终的秘钥使用哪一个，如果mRandomKey为空，那么重新进行计算
        if (mRandomKey == null) {
            mRandomKey = CryptoUtils.getRandomString(16) + "";
        }
        // Actions 214, 201 and 202 belong to a held instance: they send the cloud id as randomKey
        // and use the lowercased secret key from the grant, or the previous key if no secret key
        // is held. The listed general actions send mRandomKey and use a key built from a fixed
        // prefix plus mRandomKey, lowercased.
        if (actionId == 214 || actionId == 201 || actionId == 202) {
            actionInfo.randomKey = mCloudId;
            if (mSecretKey != null) {
                mPasswordKey = mSecretKey.toLowerCase();
            }
        } else if (actionId == 102 || actionId == 104 || actionId == 108 || actionId == 110 || actionId == 211
                || actionId == 223 || actionId == 112 || actionId == 113 || actionId == 217 || actionId == 218
                || actionId == 219 || actionId == 220 || actionId == 221) {
            actionInfo.randomKey = mRandomKey;
            mPasswordKey = "and0123456789012" + mRandomKey;
            mPasswordKey = mPasswordKey.toLowerCase();
        }

        LogUtils.d(TAG, mDeviceInfo.toString());
        postJson.action = actionInfo;
        postJson.client = CryptoUtils.aesEncrypt(JSON.toJSONString(mClientInfo), mPasswordKey);
        postJson.device = CryptoUtils.aesEncrypt(JSON.toJSONString(mDeviceInfo), mPasswordKey);
        postJson.data = CryptoUtils.aesEncrypt(JSON.toJSONString(parameters), mPasswordKey);

        // Every envelope refreshes the reporting URL with this request's transaction, action and
        // device ids, and opens a net test record for it.
        setAuthUrl(actionInfo.clientTransId, actionId, actionInfo.deviceId, time);
        return postJson;
    }

    private void notifyPlayerListener(ErrorType errorType, String errorMsg) {
    }

    /**
     * Response types sent from this class are 1 for the first access connect, 2 for a heartbeat,
     * -1 for a reconnecting disconnect, 3 with error JSON for cid errors from the service, and 201
     * for a failed resolution switch. Without a listener, the call is recorded as an error event.
     */
    protected void notifySaasListenerResponse(int type, String hmcpError) {
        if(mSaasListener != null) {
            mSaasListener.onResponse(type, hmcpError);
        } else {
            CountlyUtil.recordErrorEvent("notifySaasListenerResponse got mSaasListener == null; type = "+type
                +"; errorInfo = "+hmcpError+"; isStopPlay = "+isStopPlay);
        }
    }

    /**
     * Resets the attempt counter and shows a retry prompt whose code carries the cloud id when one
     * is held; for example "100211001" with cid "42" becomes "100211001-42".
     */
    private void notifyRetryPromptListener(String errorCode, String errorMsg) {
        mRequestTime = 0;
        if (mSaasListener != null) {
            String errorStr = errorCode;
            if (!TextUtils.isEmpty(mCloudId)) {
                errorStr = errorCode + "-" + mCloudId;
            }
            mSaasListener.showRetryPrompt("prompt_hmcp_error", errorStr, errorMsg);
        } else {
            CountlyUtil.recordErrorEvent("notifyRetryPromptListener got mSaasListener == null; errorCode = "+errorCode
                +"; errorMsg = "+errorMsg+"; isStopPlay = "+isStopPlay);
        }
    }

    /**
     * Ignored without an init callback, and also when msg is non-empty. An empty error code means
     * success; otherwise fail receives the message with the code appended by concatErrorCode.
     */
    protected void notifyInitListener(String errorCode, String errorMsg, String msg) {
        if (mCallBack == null) {
            LogUtils.e(TAG, "mCallBack == null" + errorCode + "  " + errorMsg);
            return;
        }

        if (!TextUtils.isEmpty(msg)) {
            return;
        }
        if (TextUtils.isEmpty(errorCode)) {
            mCallBack.success();
        } else {
            mCallBack.fail(concatErrorCode(errorMsg, errorCode));
        }
    }

    /**
     * Fallback for game-specific configuration failures: the general configuration cached by an
     * earlier init-mode call is replayed in non-init mode, so listeners still get meta infos and
     * the cache is not rewritten.
     */
    private void notifyGetConfigureErrorListener(String packageName) {
        LogUtils.d(TAG, "notifyGetConfigureErrorListener");
        if (!TextUtils.isEmpty(packageName)) {
            String result = DataUtils.getSharedInstance(mContext).getPreferences("config_info_key", "");

            if (!TextUtils.isEmpty(result)) {
                LogUtils.d(TAG, "notifyGetConfigureErrorListener ---" + result);
                ConfigureResult configureResult = JSON.parseObject(result, ConfigureResult.class);
                handleConfigureMetaInfo(configureResult, false);
            }
        }
    }

    /**
     * Callbacks through which the request manager drives the player layer: retry prompts,
     * configuration delivery, status responses, the instance grant, stream preparation and access
     * websocket messages.
     */
    public interface OnHmcpSaasRequestListener {

        void showRetryPrompt(String type, String errorCode, String errorMsg);

        void onReceiveMetaInfos(int color, HashMap<String, String> metaInfos, List<TipsInfo> tips, Map<String, List<ResolutionInfo>> tabResolutions, List<IntroImageInfo> introImages);

        void onResponse(int type, String info);

        /**
         * Called with true from the instance application and with false from the instance refresh;
         * the third value is the service's resolution id or result id.
         */
        void onGetCloudServiceSuccess(String cloudId, boolean isSaasError,String resultId);

        /**
         * apkType is 1 or 2 from the instance application; the refresh path passes 2.
         */
        void playPreparation(int apkType, PlayStreamPayloadData streamInfo);

        void waitStreamUrl(String info);

        void handleMessage(String message);
    }

    /**
     * Asks (action 113) whether the user has an archive for the package. The listener gets
     * success(hasArchive) for every non-null response and, if the code is non-zero, fail as well.
     * A null result gives success(false) then fail with 100104003. Request errors call only fail.
     */
    public void gameArchived(String packageName, UserInfo userInfo, final OnSaveGameCallBackListener saveGameCallBackListener) {
        setUserInfo(userInfo);
        RequestSaveGame request = new RequestSaveGame();
        request.appChannel = mAppChannel;
        request.envType = "Formal";
        request.pkgName = packageName;
        request.userInfo = mUserInfo2;
        final long time = System.currentTimeMillis();
        if (mUserInfo2 != null) {
            LogUtils.e(TAG, "timeframe--gameArchived--request-->" + mUserInfo2.userId);
        } else {
            LogUtils.e(TAG, "timeframe--gameArchived--request-->" + "mUserInfo2==null");
        }

        PostJson postJson = getPostJson(113, request, false, time);
        LogUtils.e(TAG, "timeframe--gameArchived--request-->" + JSON.toJSONString(postJson));

        mVolleyManager.postRequest(postJson, RequestSaveGameResult.class, new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                setResultNetData("113", "success", "", time);
                if (result != null) {
                    RequestSaveGameResult requestSaveGameResult = (RequestSaveGameResult) result;
                    LogUtils.e(TAG, "timeframe--gameArchived--respone-->" + result);
                    saveGameCallBackListener.success(requestSaveGameResult.hasArchive);

                    if (result.code != 0) {
                        saveGameCallBackListener.fail(concatErrorCode(requestSaveGameResult.errorMsg, requestSaveGameResult.errorCode));
                    }
                } else {
                    saveGameCallBackListener.success(false);
                    saveGameCallBackListener.fail(concatErrorCode(mContext.getResources().getString(R.string.privilin_hmcp_network_no_data), "100104003"));
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                setResultNetData("113", "fail", errorCode + ":" + errorMessage, time);
                if (errorCode == -1000) {
                    saveGameCallBackListener.fail(concatErrorCode(mContext.getResources().getString(R.string.privilin_hmcp_parse_error), "100110004"));
                } else if (errorCode == -1002) {
                    saveGameCallBackListener.fail(concatErrorCode(mContext.getString(R.string.privilin_hmcp_net_error), "100108001"));
                } else {
                    saveGameCallBackListener.fail(concatErrorCode(mContext.getResources().getString(R.string.privilin_hmcp_net_timeout), "100108002"));
                }
            }
        });
    }

    /**
     * Releases the given cid (action 218) using only the arguments, not the session fields. A
     * non-zero code calls only fail, code 0 calls success(true), a null result calls only
     * success(false), and a request error passes the raw volley message to fail.
     */
    public void setReleaseCid(String packageName, long cid, String cToken, String appChannel, UserInfo2 userInfo2,
                              final OnSaveGameCallBackListener saveGameCallBackListener) {
        RequestReleaseCid requestReleaseCid = new RequestReleaseCid();
        requestReleaseCid.cid = cid;
        requestReleaseCid.cToken = cToken;
        requestReleaseCid.pkgName = packageName;
        requestReleaseCid.userInfo = userInfo2;
        requestReleaseCid.appChannel = appChannel;
        requestReleaseCid.envType = "Formal";
        final long time = System.currentTimeMillis();
        LogUtils.e(TAG,JSON.toJSONString(requestReleaseCid));
        // userInfo2 must not be null, since its id is read here.
        LogUtils.e(TAG, "timeframe--setReleaseCid--request-->" + userInfo2.userId);

        PostJson postJson = getPostJson(218, requestReleaseCid, false, time);
        CountlyUtil.recordEvent("12201");

        mVolleyManager.postRequest(postJson, RequestReleaseCidResult.class, new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                if (result != null) {
                    RequestReleaseCidResult releaseCidResult = (RequestReleaseCidResult) result;
                    LogUtils.e(TAG, "timeframe--setReleaseCid--respone-->" + result);
                    if (releaseCidResult.code != 0) {
                        CountlyUtil.recordEvent("12203");
                        saveGameCallBackListener.fail(concatErrorCode(releaseCidResult.errorMsg, releaseCidResult.errorCode));
                        return;
                    }

                    saveGameCallBackListener.success(true);
                    CountlyUtil.recordEvent("12202");
                } else {
                    CountlyUtil.recordEvent("12203");
                    saveGameCallBackListener.success(false);
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LogUtils.d(TAG, "setReleaseCid--respone-->onError-->" + errorMessage);
                CountlyUtil.recordEvent("12203");
                saveGameCallBackListener.fail(errorMessage);
            }
        });
    }

    /**
     * Checks (action 112) whether the user may play the package. A non-zero code calls fail before
     * success(ifCanPlay), so the listener can get both. A null result gives success(false) then
     * fail with 100104003.
     */
    public void getGameArchiveStatus(String packageName, UserInfo userInfo, final OnSaveGameCallBackListener saveGameCallBackListener) {
        setUserInfo(userInfo);
        RequestSaveGame request = new RequestSaveGame();
        request.appChannel = mAppChannel;
        request.envType = "Formal";
        request.pkgName = packageName;
        request.userInfo = mUserInfo2;
        final long time = System.currentTimeMillis();
        if (mUserInfo2 != null) {
            LogUtils.e(TAG, "timeframe--getSaveGameStatus--request-->" + mUserInfo2.userId);
        } else {
            LogUtils.e(TAG, "timeframe--getSaveGameStatus--request-->" + "mUserInfo2==null");
        }

        PostJson postJson = getPostJson(112, request, false, time);
        LogUtils.e(TAG, "timeframe--getSaveGameStatus--request-->" + JSON.toJSONString(postJson));
        mVolleyManager.postRequest(postJson, RequestSaveGameResult.class, new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                setResultNetData("112", "success", "", time);
                if (result != null) {
                    RequestSaveGameResult requestSaveGameResult = (RequestSaveGameResult) result;
                    LogUtils.e(TAG, "timeframe--getSaveGameStatus--respone-->" + result);
                    if (requestSaveGameResult.code != 0) {
                        saveGameCallBackListener.fail(concatErrorCode(requestSaveGameResult.errorMsg,requestSaveGameResult.errorCode));
                    }

                    saveGameCallBackListener.success(requestSaveGameResult.ifCanPlay);
                } else {
                    saveGameCallBackListener.success(false);
                    saveGameCallBackListener.fail(concatErrorCode(mContext.getResources().getString(R.string.privilin_hmcp_network_no_data), "100104003"));
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                setResultNetData("112", "fail", errorCode + ":" + errorMessage, time);
                if (errorCode == -1000) {
                    saveGameCallBackListener.fail(concatErrorCode(mContext.getResources().getString(R.string.privilin_hmcp_parse_error), "100110004"));
                } else if (errorCode == -1002) {
                    saveGameCallBackListener.fail(concatErrorCode(mContext.getString(R.string.privilin_hmcp_net_error), "100108001"));
                } else {
                    saveGameCallBackListener.fail(concatErrorCode(mContext.getResources().getString(R.string.privilin_hmcp_net_timeout), "100108002"));
                }
            }
        });
    }

    /**
     * Switches the running instance to another user id (action 214) while keeping the current user
     * token. Proto data is always replaced from the bundle, but the client token only when the
     * bundle has a non-empty one. The response's signature is stored even when the code is
     * non-zero.
     */
    public void updateGameUID(Bundle bundle, final OnUpdataGameUIDListener uidListener) {
        final UserInfo2 playUserInfo = new UserInfo2();
        playUserInfo.userId = bundle.getString("userid");
        playUserInfo.userToken = mUserInfo2.userToken;
        mProtoData = bundle.getString("protoData");
        if (!TextUtils.isEmpty(bundle.getString("cToken"))) {
            mCToken = bundle.getString("cToken");
        }
        RequestUpdataUID requestUpdataUID = new RequestUpdataUID();
        final long time = System.currentTimeMillis();
        requestUpdataUID.playingTime = bundle.getLong("playTime");
        requestUpdataUID.userInfo = playUserInfo;
        // The cloud id is sent as an integer only when one is held; otherwise the field keeps its
        // default.
        if (!TextUtils.isEmpty(mCloudId)) {
            requestUpdataUID.cloudId = Integer.parseInt(mCloudId);
        }
        requestUpdataUID.tip = bundle.getString("message");
        requestUpdataUID.protoData = mProtoData;
        requestUpdataUID.sdkType = 2;

        PostJson postJson = getPostJson(214, requestUpdataUID, false, time);
        LogUtils.e(TAG, "timeframe--updateGameUID--request-->" + JSON.toJSONString(postJson));
        IVolley volleyManager = mVolleyManager;

        OnVolleyListener listener = new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                setResultNetData("214", "success", "", time);
                if (result != null) {
                    RequestUpdataUIDResult requestUpdataUIDResult = (RequestUpdataUIDResult) result;
                    mSignature = requestUpdataUIDResult.sign;
                    LogUtils.e(TAG, "timeframe--updateGameUID--respone-->" + requestUpdataUIDResult);
                    if (requestUpdataUIDResult.code != 0) {
                        uidListener.success(false);
                        uidListener.fail(concatErrorCode(requestUpdataUIDResult.errorMsg, requestUpdataUIDResult.errorCode));
                    } else {
                        mUserInfo2 = playUserInfo;
                        cidKeyBuilder = new StringBuilder();
                        cidKeyBuilder.append(mUserInfo2.userId).append(mAppName).append(mAccessKeyId).append(mAppChannel);
                        DataUtils.getSharedInstance(mContext).putPreferences(CID_KEY, cidKeyBuilder.toString());
                        uidListener.success(true);
                    }
                } else {
                    uidListener.success(false);
                    uidListener.fail(concatErrorCode(mContext.getResources().getString(R.string.privilin_hmcp_network_no_data), "100104003"));
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LogUtils.e(TAG, "updateGameUID--respone-->onError-->" + errorCode + errorMessage);
                setResultNetData("214", "fail", errorCode + ":" + errorMessage, time);
                if (errorCode == -1000) {
                    uidListener.fail(concatErrorCode(mContext.getResources().getString(R.string.privilin_hmcp_parse_error), "100110004"));
                } else if (errorCode == -1002) {
                    uidListener.fail(concatErrorCode(mContext.getString(R.string.privilin_hmcp_net_error), "100108001"));
                } else {
                    uidListener.fail(concatErrorCode(mContext.getResources().getString(R.string.privilin_hmcp_net_timeout), "100108002"));
                }
            }
        };
        volleyManager.postRequest(postJson, RequestUpdataUIDResult.class, listener);

    }

    /**
     * Negative play times are ignored and the previous value kept.
     */
    public void setmPlayTime(int playTime) {
        if (playTime >= 0) {
            this.mPlayTime = playTime;
        }
    }

    public void dis2Access() {
        if (mWebSocketManager != null) {
            mWebSocketManager.disconnect2Access();
        }
    }

    /**
     * Fetches configuration for a package (action 108) only to return its resolution list, without
     * touching mMetaMap or any global settings. The WEBRTC list is returned when streamType is
     * "WEBRTC" and the RTMP list otherwise; a missing list is returned as empty.
     */
    public void getResolutionInfos(String packageName, String appChannel, final OnGetResolutionsCallBackListener callBackListener) {
        this.packageName = packageName;
        RequestConfigure requestConfigure = new RequestConfigure();
        requestConfigure.accessKeyId = mAccessKeyId;
        requestConfigure.packageName = packageName;
        requestConfigure.appChannel = appChannel;
        requestConfigure.envType = "Formal";
        ArrayList<String> list = new ArrayList<>();
        list.add(streamType);
        requestConfigure.streamingTypes = list;
        final long time = System.currentTimeMillis();
        PostJson postJson = getPostJson(108, requestConfigure, false, time);
        LogUtils.d(TAG, "timeframe--getResolutionInfos---request--->" + JSON.toJSONString(postJson));
        IVolley volleyManager = mVolleyManager;
        OnVolleyListener listener = new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                setResultNetData("108", "success", "", time);
                if (result != null) {
                    ConfigureResult configureResult = (ConfigureResult) result;
                    LogUtils.d(TAG, "timeframe--:getResolutionInfos---respone--->" + JSON.toJSONString(configureResult));
                    if (configureResult.code == 0) {
                        List<ResolutionInfo> list = null;
                        if (configureResult != null) {
                            list = "WEBRTC".equals(streamType) ? configureResult.webrtcResolutionInfo : configureResult.resolutionInfo;
                            if (list == null) {
                                list = new ArrayList<ResolutionInfo>();
                            }
                        }
                        callBackListener.success(list);
                    } else {
                        String error = configureResult != null ? configureResult.msg : mContext.getResources().getString(R.string.privilin_hmcp_network_no_data);
                        callBackListener.fail(concatErrorCode(error, configureResult.errorCode));
                    }
                } else {
                    String error = mContext.getResources().getString(R.string.privilin_hmcp_network_no_data);
                    callBackListener.fail(concatErrorCode(error, "100108003"));
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                setResultNetData("108", "fail", errorCode + ":" + errorMessage, time);
                // The volley code becomes the bracketed code; for example -1002 gives
                // "message[-1002]".
                callBackListener.fail(concatErrorCode(errorMessage, errorCode + ""));
            }
        };
        volleyManager.postRequest(postJson, ConfigureResult.class, listener);

    }


    /**
     * 请求IP地址
     *
     * @param onGetPublicIPV4Listener
     */
    public void getPublicIPV4(final OnGetPublicIPV4Listener onGetPublicIPV4Listener) {
        CountlyUtil.recordEvent("12130");
        LogUtils.d(TAG, "timeframe--getPublicIPV4--request-->");
        RequestQueue queue = Volley.newRequestQueue(mContext);
        StringRequest request = new StringRequest(Request.Method.GET, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                LogUtils.d(TAG, "getPublicIPV4--respone-->Success" + response);
                com.alibaba.fastjson.JSONObject responseObject = com.alibaba.fastjson.JSONObject.parseObject(response);
                String ipv4 = responseObject.getString("ipv4");
                if(!TextUtils.isEmpty(ipv4)) {
                    CountlyUtil.recordEvent("12131",response);
                    onGetPublicIPV4Listener.success(ipv4);
                } else {
                    CountlyUtil.recordEvent("12132");
                    onGetPublicIPV4Listener.fail("ipv4:null");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                LogUtils.d(TAG, "getPublicIPV4--respone-->onError-->" + error.toString());
                CountlyUtil.recordEvent("12132");
                onGetPublicIPV4Listener.fail(error.toString());
            }
        });
        // 设置超时重试时间,不重试
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Starts a live stream for the cid (action 219). The callback is called only on failure
     * (non-zero code or request error); success is only logged, and a null result is ignored.
     */
    public void requestStartLiving(String cid, String postId, String pushStreamUrl, final OnLivingListener callBack) {
        CountlyUtil.recordEvent("13301");
        LivingParameters livingRequest = new LivingParameters();
        livingRequest.livingId = postId;
        livingRequest.cid = cid;
        livingRequest.pushStreamUrl = pushStreamUrl;

        final long time = System.currentTimeMillis();
        PostJson request = getPostJson(219, livingRequest, false, time);
        VolleyManager volleyManager = getVolleyManager(mContext);
        OnVolleyListener listener = new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                if (null != result) {
                    if (result.code == 0) {
                        LogUtils.d(TAG, "requestStartLiving onSuccess: " + result.toString());
                    } else {
                        CountlyUtil.recordEvent("13303", result.code);
                        if (null != callBack) {
                            callBack.start(false, result.errorMsg);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LogUtils.e(TAG, "requestStartLiving onError: " + errorCode + " " + errorMessage);
                CountlyUtil.recordEvent("13303", errorCode);
                if (null != callBack) {
                    callBack.start(false, errorMessage);
                }
            }
        };
        volleyManager.postRequest(request, LivingResult.class, listener);
    }

    /**
     * Stops a live stream (action 223), reporting only failures, in the same way as
     * requestStartLiving.
     */
    public void requestStopLiving(String cid, String postId, final OnLivingListener callBack) {
        CountlyUtil.recordEvent("13304");
        LivingParameters livingRequest = new LivingParameters();
        livingRequest.cid = cid;
        livingRequest.livingId = postId;

        final long time = System.currentTimeMillis();
        PostJson request = getPostJson(223, livingRequest, false, time);
        VolleyManager volleyManager = getVolleyManager(mContext);
        OnVolleyListener listener = new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                if (null != result) {
                    if (result.code == 0) {
                        LogUtils.d(TAG, "requestStopLiving onSuccess: " + result.toString());
                    } else {
                        CountlyUtil.recordEvent("13306", result.code);
                        if (null != callBack) {
                            callBack.stop(false, result.errorMsg);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LogUtils.e(TAG, "requestStopLiving onError: " + errorCode + " " + errorMessage);
                CountlyUtil.recordEvent("13306", errorCode);
                if (null != callBack) {
                    callBack.stop(false, errorMessage);
                }
            }
        };
        volleyManager.postRequest(request, LivingResult.class, listener);
    }


    /**
     * Requests a pin code for the given cid (action 220). Only failures reach the callback, with
     * null in the two data arguments.
     */
    public void requestPinCode(String postId, final OnContronListener callBack) {
        CountlyUtil.recordEvent("13307");
        PinCodeParameters pinCodeParameters = new PinCodeParameters();
        pinCodeParameters.cid = postId;
        final long time = System.currentTimeMillis();
        PostJson request = getPostJson(220, pinCodeParameters, false, time);
        VolleyManager volleyManager = getVolleyManager(mContext);
        OnVolleyListener listener = new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                if (null != result) {
                    if (result.code == 0) {
                        LogUtils.d(TAG, "requestPinCode onSuccess: " + result.toString());
                    } else {
                        CountlyUtil.recordEvent("13309", result.errorMsg);
                        if (null != callBack) {
                            callBack.pinCodeResult(false, null, null, result.errorMsg);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LogUtils.e(TAG, "requestPinCode onError: " + errorCode + " " + errorMessage);
                CountlyUtil.recordEvent("13309", errorCode);
                if (null != callBack) {
                    callBack.pinCodeResult(false, null, null, errorMessage);
                }
            }
        };
        volleyManager.postRequest(request, LivingResult.class, listener);
    }

    /**
     * Looks up the public IPv4 first only when asked to, and falls back to an empty routing IP if
     * the lookup fails.
     */
    public void requestContron(final String masterId, final String pin, final String accessKeyId,
                               final boolean isRequirePublicIP, final OnContronListener callBack,
                               final OnGetContronResultListener getContronResultListener) {
        if (isRequirePublicIP) {
            getPublicIPV4(new OnGetPublicIPV4Listener() {
                @Override
                public void success(String ipv4) {
                    requestContron(masterId, pin, accessKeyId, ipv4, callBack, getContronResultListener);
                }

                @Override
                public void fail(String error) {
                    requestContron(masterId, pin, accessKeyId, "", callBack, getContronResultListener);
                }
            });
        } else {
            requestContron(masterId, pin, accessKeyId, "", callBack, getContronResultListener);
        }
    }

    /**
     * Requests control of another user's instance (action 221). On success it takes over that
     * instance's app channel, configuration, access URL, signature, secret key and cid, then
     * connects the access websocket as if it owned the instance.
     */
    public void requestContron(final String masterId, final String pin, final String accessKeyId,
                               final String routingIp, final OnContronListener callBack,
                               final OnGetContronResultListener getContronResultListener) {
        CountlyUtil.recordEvent("13310");
        ContronParameters controlRequest = new ContronParameters();
        controlRequest.masterId = masterId;
        controlRequest.pin = pin;
        controlRequest.imeType = Constants.CONFIG_IME_TYPE_NATIVE;
        ArrayList<String> streamingTypes = new ArrayList<>();
        streamingTypes.add(HmcpManager.getInstance().getStreamType());
        controlRequest.streamingTypes = streamingTypes;
        controlRequest.clientISP = clientISP;
        controlRequest.clientProvince = clientProvince;
        controlRequest.clientCity = clientCity;
        controlRequest.routingIp = routingIp;
        // Done before getPostJson so that the supplied access key is inside the encrypted client
        // info of this request.
        setAccessKeyId(accessKeyId);
        final long time = System.currentTimeMillis();
        PostJson request = getPostJson(221, controlRequest, false, time);

        VolleyManager volleyManager = getVolleyManager(mContext);
        OnVolleyListener listener = new OnVolleyListener() {
            @Override
            public void onSuccess(BaseResult result) {
                if (null != result) {
                    ContronResult contronResult = (ContronResult) result;
                    LogUtils.d(TAG, "request Contron result: " + JSON.toJSONString(result));
                    if (contronResult.code == 0) {
                        CountlyUtil.recordEvent("13311");
                        // Success needs a socket URL. The result listener and waitStreamUrl are
                        // notified before the session fields are updated.
                        if (contronResult.msgServInfo != null && !TextUtils.isEmpty(contronResult.msgServInfo.socketUrl)) {
                            if (null != getContronResultListener) {
                                getContronResultListener.getContronResult(contronResult);
                            }
                            mSaasListener.waitStreamUrl("getControl Success");
                            mAppChannel = contronResult.appChannel;
                            // The configuration embedded in the grant is applied in non-init mode,
                            // so listeners receive its meta infos and the websocket timing is set.
                            if (contronResult.config != null) {
                                CountlyUtil.recordEvent("12080", (System.currentTimeMillis() - time) + "");
                                handleConfigureMetaInfo(contronResult.config, false);
                            } else {
                                CountlyUtil.recordEvent("12081", "-1001");
                            }
                            mAccessURL = contronResult.msgServInfo.socketUrl;
                            mSignature = contronResult.sign;
                            mSecretKey = contronResult.secretKey;
                            mCloudId = String.valueOf(contronResult.cid);
                            if (contronResult.cid <= 0) {
                                notifyRetryPromptListener("100221005"
                                        , mContext.getResources().getString(R.string.privilin_hmcp_cid_error));
                                CountlyUtil.recordErrorEvent("requestContron() contronResult.cid <= 0 "
                                    + Log.getStackTraceString(new Throwable()));
                                return;
                            }
                            CountlyUtil.mCloudID = mCloudId;
                            DnsManager.reset(mCloudId);
                            PingManager.getInstance().setCloudId(mCloudId);
                            isAllowConnect2Access = true;
                            connect2Access(currentOPType);
                        } else {
                            LogUtils.e(TAG, "Failed to request control: error msgServInfo");
                            CountlyUtil.recordEvent("13312", "-1001");
                            notifyRetryPromptListener("100221006"
                                    , mContext.getResources().getString(R.string.privilin_hmcp_parse_error));
                        }
                    } else {
                        CountlyUtil.recordEvent("13312", result.code);
                        if (null != callBack) {
                            // When the service gives no errorCode, the callback gets msg;
                            // otherwise it gets errorMsg.
                            String errorMsg = TextUtils.isEmpty(result.errorCode) ? result.msg : result.errorMsg;
                            callBack.contronResult(false, errorMsg);
                        }
                    }
                } else {
                    CountlyUtil.recordEvent("13312", "-1001");
                    notifyPlayerListener(ErrorType.OTHER, "Failed to request control");
                    notifyRetryPromptListener("100221003"
                            , mContext.getResources().getString(R.string.privilin_hmcp_network_no_data));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                CountlyUtil.recordEvent("13312", "errorCode = " + errorCode + " errorMessage = " + errorMessage);
                if (null != callBack) {
                    callBack.contronResult(false, errorCode + "," + errorMessage);
                }
                setResultNetData("221", "fail", errorCode + ":" + errorMessage, time);
                notifyPlayerListener(ErrorType.OTHER, errorMessage);
                // Request errors go both to the callback, as "code,message", and to a retry
                // prompt: -1000 gives 100221004, -1002 gives 100221001, and anything else gives
                // 100221002.
                if (errorCode == -1000) {
                    notifyRetryPromptListener("100221004"
                            , mContext.getResources().getString(R.string.privilin_hmcp_parse_error));
                } else if (errorCode == -1002) {
                    notifyRetryPromptListener("100221001"
                            , mContext.getString(R.string.privilin_hmcp_net_error));
                } else if (errorCode == -1003) {
                    notifyRetryPromptListener("100221002"
                            , mContext.getResources().getString(R.string.privilin_hmcp_net_timeout));
                } else if (errorCode == -1004) {
                    notifyRetryPromptListener("100221002"
                            , mContext.getResources().getString(R.string.privilin_hmcp_net_timeout));
                } else {
                    notifyRetryPromptListener("100221002"
                            , mContext.getString(R.string.privilin_hmcp_net_error));
                }
            }
        };
        volleyManager.postRequest(request, ContronResult.class, listener);
    }

    public boolean isGetCloudServiceRequestV2Requesting() {
        return isGetCloudServiceRequestV2Requesting;
    }

    /**
     * Set while an instance application is in flight; cleared by its callbacks and by
     * stopCloudService.
     */
    private boolean isGetCloudServiceRequestV2Requesting = false;

    /**
     * Builds the reporting URL for the request about to be sent. t, a and b are always present; d,
     * u, p, g and c are added only when non-empty, and o and f only for action 201. Example:
     * transaction "99", action 108, key "k" and package "pkg" give "?t=99&a=108&b=k&p=pkg".
     */
    private void setAuthUrl(String transId, int actionId, String deviceId, long time) {
//        每次向服务端请求时，都要上报
        StringBuilder builder = new StringBuilder();
        builder.append("t=" + transId);
        builder.append("&a=" + actionId);
        builder.append("&b=" + mAccessKeyId);
        if (!TextUtils.isEmpty(deviceId)) {
            builder.append("&d=" + deviceId);
        }
        if (!TextUtils.isEmpty(CountlyUtil.mUID)) {
            builder.append("&u=" + CountlyUtil.mUID);
        }
        if (!TextUtils.isEmpty(packageName)) {
            builder.append("&p=" + packageName);
        }
        if (!TextUtils.isEmpty(mAppChannel)) {
            builder.append("&g=" + mAppChannel);
        }
        if (!TextUtils.isEmpty(mCloudId)) {
            builder.append("&c=" + mCloudId);
        }
        if (actionId == 201) {
            builder.append("&o=" + opType);
            builder.append("&f=" + confirm);
        }
        getVolleyManager(mContext).setURL(saasAuthUrl + "?" + builder.toString());
        setStartNetData(actionId + "", saasAuthUrl, time);


    }

    /**
     * Opens a net test record for an action. An unfinished record with the same action, or an
     * earlier non-failed one, is reset and reused in place; otherwise a new record is appended.
     * Failed records therefore stay in the list.
     */
    public void setStartNetData(String action, String url, long startTime) {
        String transId = CountlyUtil.mTransid + (CountlyUtil.mSEQ > 0 ? ("." + CountlyUtil.mSEQ) : "");
        final NetTestData netTestData = getNetTestData(action, startTime);
        NetTestData test = (netTestData == null ? new NetTestData() : netTestData);
        test.action = action;
        test.cid = mCloudId;
        test.uid = CountlyUtil.mUID;
        test.url = url;
        test.startTime = startTime;
        test.transId = transId;
        test.packageName = packageName;
        test.result = "";
        test.responseTime = 0;
        test.time = 0;
        if (test.index < 0) {
            netTestList.add(test);
        } else {
            netTestList.set(test.index, test);
        }
    }

    /**
     * Closes the record opened for this action and start time with the response time, result and
     * duration. Failures also run a DNS check on the request URL, whose callback writes the DNS
     * result into the record.
     */
    public void setResultNetData(String action, String ret, String error, long startTime) {
        NetTestData test = getNetTestData(action, startTime);
        if (test != null) {
            test.responseTime = System.currentTimeMillis();
            test.result = ret;
            test.msg = error;
            test.time = (test.responseTime - startTime);
            if ("fail".equals(ret)) {
                netTestUtil.isNetWorkAvailableOfDNS(test.url, new Comparable<String>() {
                    @Override
                    public int compareTo(String s) {
                        test.DNS = s;
                        return 0;
                    }
                });
            }
            netTestList.set(test.index, test);
        }
    }

    /**
     * Returns the first record for the action that either has this start time and no result yet,
     * or has another start time and did not fail. A record with this start time that already has a
     * result stops the search and returns null, so a result is recorded only once.
     */
    private NetTestData getNetTestData(String action, long startTime) {
        if (netTestList != null && netTestList.size() > 0) {
            for (int i = 0; i < netTestList.size(); i++) {
                NetTestData netTestData = netTestList.get(i);
                if (action.equals(netTestData.action) && startTime == netTestData.startTime) {
                    if (TextUtils.isEmpty(netTestData.result)) {
                        netTestData.index = i;
                        return netTestData;
                    } else {
                        return null;
                    }
                } else if (action.equals(netTestData.action) && !"fail".equals(netTestData.result)) {
                    netTestData.index = i;
                    return netTestData;
                }
            }
        }
        return null;
    }

    public ArrayList getNetText() {

        return netTestList;
    }

    public void clearNetText() {
        netTestList.clear();
    }

    private ArrayList<NetTestData> netTestList = new ArrayList<>();
    private NetTestUtil netTestUtil = new NetTestUtil();

    /**
     * -1 (NOT_REPORT) until configuration supplies an interval.
     */
    private int reportFrameDelayInterval = NOT_REPORT;

    /**
     * Positive intervals below 5 are raised to 5, so 3 becomes 5 while -1 stays -1. Frame-delay
     * debugging overrides the result with 15.
     */
    public int getReportFrameDelayInterval() {
        if (reportFrameDelayInterval > 0 && reportFrameDelayInterval < REPORT_INTERVAL_MIN) {
            reportFrameDelayInterval = REPORT_INTERVAL_MIN;
        }

        if (Constants.isDebugFrameDelay) {
            return 15;
        } else {
            return reportFrameDelayInterval;
        }
    }

    public static final int NOT_REPORT = -1;
    /**
     * True after stopCloudService; it makes websocket callbacks be ignored until the next instance
     * application clears it.
     */
    public boolean isStopPlay = false;

    /**
     * Also passes the listener to the websocket manager when that object is a BaseManager, so both
     * report to the same player.
     */
    public void setHmcpPlayerListener(HmcpPlayerListener listener) {
        mPlayerListener = listener;
        if (mWebSocketManager instanceof BaseManager) ((BaseManager) mWebSocketManager).mPlayerListener = listener;
    }

    /**
     * 每次申请云服务时上报
     * 第0个bit (最低位)—— 1: 携带已有cid，不申请新cid
     *
     * @param hasCid
     * @return
     */
    private long[] getSdkAbility(boolean hasCid) {
        long[] abilities = new long[1];
        abilities[0] = hasCid ? SDK_ABILITY_NO_NEW_CID : 0;
        return abilities;
    }

    /**
     * Preference key holding the device id; "0" is read back when none is stored.
     */
    private static final String KEY_PREFERENCE_DID = "key_preference_did";
    /**
     * Preference keys under which a successful application stores the cid cache key and the cid
     * itself.
     */
    public static final String CID_KEY = "HMCP_CID";
    public static final long SDK_ABILITY_NO_NEW_CID = 1;
    public static final String CID_VALUE = "HMCP_CID_VALUE";
    /**
     * Confirm values for getCloudService; a QUEUE_CONFIRM refresh does not prepare the stream from
     * the response.
     */
    public static final int QUEUE_DEFAULT = 0;
    public static final int QUEUE_CONFIRM = 1;
    public static final int REPORT_INTERVAL_MIN = 5;
    public static final int OPTYPE_NORMAL = 0;  // 普通开始、离开排队
    public static final int OPTYPE_REFRESH = 1; // re排队
    public static final int OPTYPE_RESOLUTION = 2;  // 切换分辨率
    protected static final String ACCESS_KEY_ID = "HMCP_ACCESS_KEY_ID";
    protected static final String CHANNEL_ID = "HMCP_CHANNEL_ID";

    public String mProtoData;
    public String mArchiveFromBid, mArchiveFromUserId;
    public boolean mArchive;
    public boolean mIsAhead;
    public String mPayStr;
    public boolean isAllowConnect2Access;

    private static final int REQUEST_MAX_TIME = 3;
    /**
     * Client location that the instance application, refresh and control requests send; shared by
     * every instance.
     */
    public static String clientCity, clientProvince, clientISP;
}
