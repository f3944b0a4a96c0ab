/*
 * Result of a network request: a BaseResult on success, an error code and message on error.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.beans.BaseResult;

public interface OnVolleyListener {

    void onSuccess(BaseResult result);

    void onError(int errorCode, String errorMessage);
}
