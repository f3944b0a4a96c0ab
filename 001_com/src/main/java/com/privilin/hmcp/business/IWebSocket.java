/*
 * The socket contract: one connection per WebSocketType, opened to the access server, an instance,
 * an instance ws server, or an upload or download url, each with its own handler. Messages are
 * sent by type as text or binary, and observers are added and removed per type. Ping timing,
 * heartbeat health and the time of the last user operation are exposed as well.
 */
package com.privilin.hmcp.business;

import com.privilin.hmcp.beans.WebSocketConfig;
import com.privilin.hmcp.listeners.WebSocketObserver;

public interface IWebSocket {

    void connect2Access(String accessUrl, WebSocketManager.SimpleAccessConnectionHandler connectionHandler);

    void connect2Instance(String instanceUrl, WebSocketManager.SimpleInstanceConnectionHandler connectionHandler);

    void connect2InstanceWsServer(String instanceUrl, WebSocketManager.SimpleInstanceConnectionHandler connectionHandler);

    void connect2Upload(String uploadUrl, WebSocketManager.SimpleTransmissionConnectionHandler uploadHandler);

    void connect2Download(String downloadUrl, WebSocketManager.SimpleTransmissionConnectionHandler downloadHandler);

    void sendTextMessage(WebSocketManager.WebSocketType webSocketType, String message);

    void sendTextMessage(WebSocketManager.WebSocketType webSocketType, String message, boolean updateTimestamp);

    void sendBinaryMessage(WebSocketManager.WebSocketType webSocketType, byte[] binaryData);

    /**
     * Takes no type, while each of the other five disconnect methods names one connection.
     */
    void disconnect();

    void disconnect2Instance();

    void disconnect2InstanceWsServer();

    void disconnect2Access();

    void disconnect2Download();

    void disconnect2Upload();

    boolean isConnect(WebSocketManager.WebSocketType type);

    /**
     * Ping timing can be set in three ways: as three ints here, as a WebSocketConfig through
     * setConfig, or as a string through setPing2Interval.
     */
    void setPingIntervalAndDelayTime(int pingInterval, int pingDelay, int traceDelay);

    void setConfig(WebSocketConfig config);

    void setPing2Interval(String interval);

    long getLastUserOperationTimestamp();

    void setLastUserOperationTimestamp(long timestamp);

    void addObserver(WebSocketManager.WebSocketType webSocketType, WebSocketObserver webSocketObserver);

    void removeObserver(WebSocketManager.WebSocketType webSocketType, WebSocketObserver webSocketObserver);

    void cleanOberver();

    /**
     * Asks about heartbeat health for one connection type at a time.
     */
    boolean isHearBeatNormal(WebSocketManager.WebSocketType webSocketType);
}
