/*
 * A base for managers that hold an Android Context; the player listener is left null here for
 * subclasses to set.
 */
package com.privilin.hmcp.business;

import android.content.Context;

import com.privilin.hmcp.listeners.HmcpPlayerListener;

public abstract class BaseManager {

    protected Context mContext;
    protected HmcpPlayerListener mPlayerListener;

    public BaseManager(Context context) {
        this.mContext = context;
    }
}
