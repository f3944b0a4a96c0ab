/*
 * The request flow's contract: setters for the resolution, extra data, user and config, then calls
 * that fetch the device id and configuration, connect to the access socket, ask for or stop the
 * cloud service, and switch resolution.
 */
package com.privilin.hmcp.business;

import android.os.Bundle;

import com.privilin.hmcp.beans.IntentExtraData;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.listeners.OnConfigListener;

public interface IHmcpRequest {

    void setResolutionID(String resolutionID);

    void isAllowConnect2Access(boolean value);

    void setExtraData(IntentExtraData extraData);

    void setUserInfo(UserInfo userInfo);

    void setConfigInfo(String configInfo);

    void requestData(Bundle bundle);

    void getDeviceId();

    void clearCloudId();

    /**
     * Returns the cloud id as a String, while some answers carry the cid as a long.
     */
    String getCloudId();

    /**
     * Reports through the OnConfigListener rather than through a return value.
     */
    void getConfigure(String packageName, OnConfigListener configure);

    void connect2Access(int opType);

    void switchResolution(String resolutionID, int bitRate);

    void getCloudService(int confirm, int opType);

    void stopCloudService();
}
