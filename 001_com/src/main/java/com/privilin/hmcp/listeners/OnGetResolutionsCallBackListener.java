/*
 * Result of a resolutions request: a list of ResolutionInfo on success, a message on failure.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.beans.ResolutionInfo;

import java.util.List;

public interface OnGetResolutionsCallBackListener {

    void success(List<ResolutionInfo> resolutionInfos);

    void fail(String msg);
}
