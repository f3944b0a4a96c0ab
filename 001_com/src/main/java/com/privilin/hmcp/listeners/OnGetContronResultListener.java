/*
 * Single callback that delivers a ContronResult object.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.beans.ContronResult;

public interface OnGetContronResultListener {

    void getContronResult(ContronResult contronResult);
}
