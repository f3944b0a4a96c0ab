/*
 * An answer carrying, besides the common BaseResult fields, a list of channel entries.
 */
package com.privilin.hmcp.beans;

import java.util.List;

public class CheckCloudServiceResult extends BaseResult {
    public List<ChannelInfo> channelInfoList;
}
