/*
 * Success callback carrying a list of ChannelInfo entries; no failure callback is declared.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.beans.ChannelInfo;

import java.util.List;

public interface OnGameIsAliveListener {

    void success(List<ChannelInfo> channelInfoList);
}
