/*
 * The HTTP side: set the URL, post a PostJson that expects a given BaseResult subclass, and cancel
 * or clear.
 */
package com.privilin.hmcp.business;

import com.privilin.hmcp.beans.BaseResult;
import com.privilin.hmcp.beans.PostJson;
import com.privilin.hmcp.listeners.OnVolleyListener;

public interface IVolley {

    void setURL(String url);

    void setIsStop(boolean isStop);

    /**
     * In VolleyManager the result comes back only through the listener, on success or on error.
     */
    void postRequest(PostJson postJson, Class<? extends BaseResult> resultClass, OnVolleyListener listener);

    void clear();
}
