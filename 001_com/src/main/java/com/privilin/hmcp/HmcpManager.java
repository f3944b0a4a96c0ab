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
 * one), the stream type, and what the last configuration brought.
 */
public class HmcpManager {

    private static final HmcpManager INSTANCE = new HmcpManager();

    private String mHmcpSaasAuthUrl;
    private String mAccessUrl;
    private String mStreamType = "WEBRTC";
    private String mRecommendInfo;
    private FileDownloadUtil mAdvertFileDownload;
    private List<String> mSurfaceViewList;
    private HashMap<String, String> mMetaInfos;
    private List<TipsInfo> mTips;
    private Map<String, List<ResolutionInfo>> mResolutions;
    private List<IntroImageInfo> mIntroImages;

    public static HmcpManager getInstance() {
        return INSTANCE;
    }

    public String getHmcpSaasAuthUrl() {
        return mHmcpSaasAuthUrl;
    }

    public void setHmcpSaasAuthUrl(String url) {
        mHmcpSaasAuthUrl = url;
    }

    /** Replaces the access socket address that the service sends, when not empty. */
    public String getAccessUrl() {
        return mAccessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        mAccessUrl = accessUrl;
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
        mRecommendInfo = recommendInfo;
    }

    public void setAdvertFileDownload(FileDownloadUtil fileDownloadUtil) {
        mAdvertFileDownload = fileDownloadUtil;
    }

    public void setSurfaceViewList(List<String> surfaceViewList) {
        mSurfaceViewList = surfaceViewList;
    }

    public void onReceiveMetaInfos(int color, HashMap<String, String> metaInfos, List<TipsInfo> tips,
                                   Map<String, List<ResolutionInfo>> resolutions, List<IntroImageInfo> introImages) {
        mMetaInfos = metaInfos;
        mTips = tips;
        mResolutions = resolutions;
        mIntroImages = introImages;
    }
}
