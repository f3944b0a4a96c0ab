// Stand-in for the WebRTC engine (org.hmwebrtc): results of creating and setting descriptions.
package org.hmwebrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
