package org.webrtc.haima;

import org.json.JSONObject;

/**
 * Connection and signaling events of a stream, delivered on the main thread except
 * onSignalDisconnected.
 */
public interface HmStreamerCallback {
    void onRtcError(String error);

    void onConnectFailed(String error);

    void onSignalReceiveMessage(String type, String message);

    void onSignalStatus(String status);

    void onSignalConnected();

    void onSignalSendMessage(String to, String type, JSONObject payload);

    void onCreateAnswer();

    void onConnected();

    void onDisconnect(String reason);

    void onCatchExceptionMsg(String msg);

    void onSignalDisconnected();
}
