package com.privilin.hmcp;

import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.utils.FileDownloadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK singleton: where the cloud-play service is (an empty address means the SDK's default
 * one) and the stream type. What the configuration brings is handed to it; nothing here reads it
 * back, so it is not kept.
 */
public class HmcpManager {

    private static final HmcpManager INSTANCE = new HmcpManager();

    private String mHmcpSaasAuthUrl;
    private String mStreamType = "WEBRTC";

    public static HmcpManager getInstance() {
        return INSTANCE;
    }

    public String getHmcpSaasAuthUrl() {
        return mHmcpSaasAuthUrl;
    }

    public void setHmcpSaasAuthUrl(String url) {
        mHmcpSaasAuthUrl = url;
    }

    /** Would replace the access socket address that the service sends; none is set, so the service's is used. */
    public String getAccessUrl() {
        return null;
    }

    public String getStreamType() {
        return mStreamType;
    }

    public void setStreamType(String streamType) {
        mStreamType = streamType;
    }

    public boolean isRtcStream() {
        return "WEBRTC".equals(mStreamType);
    }

    public void setRecommandInfo(String recommendInfo) {
    }

    public void setAdvertFileDownload(FileDownloadUtil fileDownloadUtil) {
    }

    public void setSurfaceViewList(List<String> surfaceViewList) {
    }

    public void onReceiveMetaInfos(int color, HashMap<String, String> metaInfos, List<TipsInfo> tips,
                                   Map<String, List<ResolutionInfo>> resolutions, List<IntroImageInfo> introImages) {
    }
}
