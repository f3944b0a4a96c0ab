package org.webrtc.haima;

import java.util.List;

import org.hmwebrtc.IceCandidate;
import org.hmwebrtc.PeerConnection;
import org.hmwebrtc.SessionDescription;
import org.json.JSONObject;

/**
 * AppRTCClient is the interface representing a signaling client of a room.
 */
public interface AppRTCClient {

    /**
     * Where and how to reach a room: the signal server's URL, the room id that every message is
     * sent to, and the comma-separated STUN/TURN URIs of the coturn servers.
     */
    class RoomConnectionParameters {
        public final String signalServer;
        public final String roomId;
        public final String coturnServer;

        public RoomConnectionParameters(String signalServer, String roomId, String coturnServer) {
            this.signalServer = signalServer;
            this.roomId = roomId;
            this.coturnServer = coturnServer;
        }
    }

    /**
     * Asynchronously connect to the signal server. Once the room is joined, the
     * onConnectedToRoom() callback with the ICE servers is invoked.
     */
    void connectToRoom(RoomConnectionParameters connectionParameters);

    void disconnectFromRoom();

    void sendJoinMsgToRoom();

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void sendLocalIceCandidateRemovals(IceCandidate[] candidates);

    /**
     * Callback interface for messages delivered on the signaling channel.
     */
    interface SignalingEvents {
        void onConnectedToRoom(List<PeerConnection.IceServer> iceServers);

        void onRemoteDescription(SessionDescription sdp);

        void onThrowSignalExceptionMsg(String msg);

        void onReportEvent(String key, String extra);

        void forceDisconnectRTC(String msg);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        void onChannelClose();

        void onChannelError(String description);

        void onChannelConnectStatus(String status);

        void onChannelConnected();

        void onChannelSendMessage(String to, String type, JSONObject payload);
    }
}
