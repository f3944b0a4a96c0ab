/*
 * Callbacks to the player's host: an error with code and text, a Message, or a typed error.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.enums.ErrorType;

public interface HmcpPlayerListener {

    void onPlayerError(String errorCode, String errorMsg);

    void onMessage(Message message);

    void onError(ErrorType errorType, String errorMsg);
}
