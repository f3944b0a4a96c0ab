/*
 * Runs a WebRTC signaling session over a Socket.IO websocket. connectToRoom builds the socket,
 * registers listeners and connects. A remote "join" message then turns the comma-separated coturn
 * list into ICE servers that are handed to onConnectedToRoom. Offers, candidates and candidate
 * removals received from the peer go to SignalingEvents, and the answer, local candidates and
 * removals are sent back. Public send methods post their work to a private HandlerThread, while
 * Socket.IO listeners are invoked by the client library; both read and write roomState, whose enum
 * order gates which messages are accepted or sent. preRelease detaches the listeners and makes
 * later posted tasks bail out, and disconnectFromRoom closes the socket and stops the thread.
 */
package org.webrtc.haima;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hmwebrtc.IceCandidate;
import org.hmwebrtc.PeerConnection;
import org.hmwebrtc.SessionDescription;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.haima.util.ExceptionUtils;

/**
 * Signaling client that talks to the signal server over SocketIO.
 *
 * To use: create an instance of this object (registering a message handler) and
 * call connectToRoom().  Once the remote join message is received the
 * onConnectedToRoom() callback with the ICE servers is invoked.
 */
public class SocketIORTCClient implements AppRTCClient {
  private static final String TAG = "SocketIORTCClient";

  /**
   * Bound to the HandlerThread started in the constructor, so posted tasks run one at a time in
   * posting order; once disconnectFromRoom quits its looper, later posts do not run.
   */
  private final Handler handler;
  private AppRTCClient.SignalingEvents events;
  private Socket mSocket;
  private ConnectionState roomState;
  private AppRTCClient.RoomConnectionParameters connectionParameters;
  private List<PeerConnection.IceServer> iceServers = new ArrayList<>();
  /**
   * Only timeout, reconnectionDelayMax and reconnectionAttempts are read from these options;
   * connectToRoomInternal builds a fresh IO.Options and sets the other fields itself.
   */
  private IO.Options opt;
  /**
   * Set by preRelease and checked at the start of each posted send task through isReleasing.
   */
  private boolean mReleasing = false;

  /**
   * The code compares ordinals of these constants, so reordering or inserting a constant changes
   * which messages are accepted or sent.
   */
  private enum ConnectionState {
    INIT, CONNECTING, CONNECTED, JOINED, OFFER_RECVED, CANDIDATE_RECVED
  }

  public SocketIORTCClient(AppRTCClient.SignalingEvents events, IO.Options opt) {
    this.events = events;
    roomState = ConnectionState.INIT;
    HandlerThread handlerThread = new HandlerThread(TAG);
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
    this.opt = opt;
  }

  /**
   * off() removes every listener, so incoming messages and connection events stop reaching events;
   * the socket itself stays open until disconnectFromRoom closes it.
   */
  public void preRelease() {
    if (mSocket != null) {
      Log.i(TAG, "Remove all callbacks in SocketIO.");
      mSocket.off();
    }
    mReleasing = true;
  }

  /**
   * When releasing, reports the caller's name both to events and to the log, so a dropped request
   * is visible in both places.
   */
  private boolean isReleasing(String caller) {
    if (mReleasing) {
      if (events != null) {
        events.onThrowSignalExceptionMsg(caller + ": SocketIO is releasing.");
      }
      Log.e(TAG, caller + ": SocketIO is releasing.");
    }
    return mReleasing;
  }

  @Override
  public void connectToRoom(AppRTCClient.RoomConnectionParameters connectionParameters) {
    // Stored on the caller's thread before posting, because the posted task, the listeners and the
    // send methods all read it later.
    this.connectionParameters = connectionParameters;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(isReleasing("connectToRoom")) {
          return;
        }
        connectToRoomInternal();
      }
    });
  }

  @Override
  public void disconnectFromRoom() {
    // Blocks the calling thread until the posted teardown has run, for at most two seconds.
    final CountDownLatch countDownLatch = new CountDownLatch(1);
    handler.post(new Runnable() {
      @Override
      public void run() {
        disconnectFromRoomInternal();
        // Quitting after the disconnect lets the socket close first; tasks queued behind this one
        // are discarded along with the thread.
        handler.getLooper().quit();
        countDownLatch.countDown();
      }
    });
    try {
      // The boolean result of await is ignored, so a timeout returns silently without reporting
      // anything.
      countDownLatch.await(2, TimeUnit.SECONDS);
    } catch (Exception e) {
      events.onThrowSignalExceptionMsg("Disconnect from Signal exception: " + e.toString());
    }
  }

  // Records a room state transition.
  private void stateChanged(ConnectionState newState) {
    Log.i(TAG, "room connections state from: " + roomState + " to " + newState);
    roomState = newState;
  }

  // Connects to signal server.
  private void connectToRoomInternal() {
    Log.i(TAG,"Connect to signal server: " + connectionParameters.signalServer+ ", coturn server: "+connectionParameters.coturnServer);
    try {
      IO.Options socketOptions = new IO.Options();
      // forceNew makes the library create a new manager instead of reusing a cached connection to
      // the same address, and the websocket transport is used without polling.
      socketOptions.transports = new String[]{"websocket"};
      socketOptions.forceNew = true;
      socketOptions.timeout = this.opt.timeout;
      socketOptions.reconnectionDelayMax = this.opt.reconnectionDelayMax;
      socketOptions.reconnectionAttempts = this.opt.reconnectionAttempts;
      // A malformed address throws URISyntaxException; the method then reports the error and
      // returns, leaving roomState unchanged and mSocket as it was.
      mSocket = IO.socket(connectionParameters.signalServer, socketOptions);
    } catch (URISyntaxException e) {
      e.printStackTrace();
      reportError("Signal server address error: " + e.getMessage());
      return;
    }
    // Every signaling message arrives on this one event and is dispatched by its "type" field in
    // onSocketIOMessage.
    mSocket.on("onMessage", onSocketIOMessage);

    mSocket.on("connect",
        new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            // After an automatic reconnect the state is already CONNECTED or later, so
            // onChannelConnected is not repeated; the extra connect is reported as an exception
            // message instead.
            if (roomState.ordinal() >= ConnectionState.CONNECTED.ordinal()) {
              Log.i(TAG, "SocketIO connected again, ignore it.");
              events.onThrowSignalExceptionMsg("Signal connected again, current state is: " + roomState);
              return;
            }
            stateChanged(ConnectionState.CONNECTED);
            events.onChannelConnected();
          }
        });

    mSocket.on("disconnect",
        new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            // roomState is not changed here, which is why a later reconnect is treated as a repeat
            // by the connect listener.
            events.onChannelClose();
          }
        });

    mSocket.on("error",
        new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            // Joins each argument's toString with "; ", e.g. one argument e1 gives "Signal
            // error-->e1; ".
            StringBuffer sb = new StringBuffer();
            for (Object item : args) {
              sb.append(item.toString()).append("; ");
            }
            events.onChannelConnectStatus("Signal error-->" + sb.toString());
          }
        });

    mSocket.on("connect_error",
        new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            StringBuffer sb = new StringBuffer();
            for (Object item : args) {
              sb.append(item.toString()).append("; ");
            }
            events.onChannelConnectStatus("Signal connect error-->" + sb.toString());
          }
        });

    mSocket.on("reconnect",
        new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            Log.i(TAG, "Signal-->reconnect");
            events.onChannelConnectStatus("Signal reconnect");
          }
        });

    mSocket.on("reconnecting",
        new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            Log.i(TAG, "Signal-->reconnecting");
            events.onChannelConnectStatus("Signal reconnecting");
          }
        });

    mSocket.on("reconnect_failed",
        new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            Log.i(TAG, "Signal-->reconnect failed");
            StringBuffer sb = new StringBuffer();
            for (Object item : args) {
              sb.append(item.toString()).append("; ");
            }
            events.onChannelConnectStatus("Signal reconnect failed-->" + sb.toString());
          }
        });

    mSocket.on("reconnect_error",
        new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            Log.i(TAG, "Signal-->reconnect error");
            StringBuffer sb = new StringBuffer();
            for (Object item : args) {
              sb.append(item.toString()).append("; ");
            }
            events.onChannelConnectStatus("Signal reconnect error-->" + sb.toString());
          }
        });

    mSocket.on("connecting",
        new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            Log.i(TAG, "Signal-->connecting");
            events.onChannelConnectStatus("Signal connecting");
          }
        });

    mSocket.on("connect_timeout",
        new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            Log.i(TAG, "Signal-->connect time out");
            events.onChannelConnectStatus("Signal connect time out");
          }
        });

    // All listeners are registered before connect(), so no event emitted while connecting is
    // missed.
    stateChanged(ConnectionState.CONNECTING);
    mSocket.connect();
  }

  // Retrieve coturn server addresses from Parameters.
  private void collectSignalParameters() {
    // Splits on commas and trims each entry, skipping blank ones: "turn:a, ,turn:b" yields two
    // servers, "turn:a" and "turn:b". An empty string yields an empty list, which is still passed
    // on.
    String[] servers = connectionParameters.coturnServer.split(",");
    for (String conturnServerUrl: servers) {
      if(TextUtils.isEmpty(conturnServerUrl.trim()))
        continue;
      iceServers.add(new PeerConnection.IceServer(conturnServerUrl.trim()));
      Log.i(TAG, "add conturnServerUrl = " + conturnServerUrl);
    }
    // Fire connection and signaling parameters events.
    signalingParametersReady(iceServers);
  }

  // Disconnect from SocketIO server and release its resources.
  private void disconnectFromRoomInternal() {
    if (mSocket != null) {
      mSocket.disconnect();
      mSocket.close();
    }
  }

  // Notify interested party that the ICE servers are available.
  private void signalingParametersReady(final List<PeerConnection.IceServer> iceServers) {
    // Catches an exception thrown by the callback so it is reported rather than propagating into
    // the socket message listener that invoked this.
    try {
      events.onConnectedToRoom(iceServers);
    } catch (Exception e) {
      events.onThrowSignalExceptionMsg("onConnectedToRoom-->" + ExceptionUtils.toString(e));
    }
  }

  // Send join msg to room.
  @Override
  public void sendJoinMsgToRoom() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(isReleasing("sendJoinMsgToRoom")) {
          return;
        }
        JSONObject json = new JSONObject();
        // The payload is only {"type":"join"}; sendMessage wraps it with the room id and the event
        // type.
        jsonPut(json, "type", "join");
        sendMessage(connectionParameters.roomId, "join", json);
        Log.i(TAG, "send join msg to signal server roomId = " + connectionParameters.roomId);
      }
    });
  }

  // Send Answer Sdp to remote peer.
  @Override
  public void sendAnswerSdp(final SessionDescription sdp) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(isReleasing("sendAnswerSdp")) {
          return;
        }
        JSONObject json = new JSONObject();
        jsonPut(json, "sdp", sdp.description);
        jsonPut(json, "type", "answer");
        // The emitted event name follows the description's own type, while the payload's "type" is
        // always "answer".
        sendMessage(connectionParameters.roomId, sdp.type.canonicalForm(), json);
      }
    });
  }

  // Send Ice candidate to the other participant.
  @Override
  public void sendLocalIceCandidate(final IceCandidate candidate) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(isReleasing("sendLocalIceCandidate")) {
          return;
        }
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "candidate");
        // label and id carry sdpMLineIndex and sdpMid under the same keys that toJavaCandidate
        // reads back.
        jsonPut(json, "label", candidate.sdpMLineIndex);
        jsonPut(json, "id", candidate.sdpMid);
        jsonPut(json, "candidate", candidate.sdp);
        // Accepts every state from CONNECTED on; for example, in CONNECTING (ordinal 1) the
        // candidate is not sent and an error is reported instead.
        if (roomState.ordinal() >= ConnectionState.CONNECTED.ordinal()
            && roomState.ordinal() <= ConnectionState.CANDIDATE_RECVED.ordinal()) {
          sendMessage(connectionParameters.roomId, "candidate", json);
        } else {
          reportError("Sending ICE candidate in non connected state.");
        }
      }
    });
  }

  // Send removed Ice candidates to the other participant.
  @Override
  public void sendLocalIceCandidateRemovals(final IceCandidate[] candidates) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(isReleasing("sendLocalIceCandidateRemovals")) {
          return;
        }
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "remove-candidates");
        JSONArray jsonArray = new JSONArray();
        for (final IceCandidate candidate : candidates) {
          jsonArray.put(toJsonCandidate(candidate));
        }
        jsonPut(json, "candidates", jsonArray);
        // Removals go out in the same states as candidates, CONNECTED through CANDIDATE_RECVED.
        // The JSON is built first either way.
        if (roomState.ordinal() < ConnectionState.CONNECTED.ordinal()
            || roomState.ordinal() > ConnectionState.CANDIDATE_RECVED.ordinal()) {
          reportError("Sending ICE candidate removals in non connected state.");
          return;
        }
        sendMessage(connectionParameters.roomId, "remove-candidates", json);
      }
    });
  }

  /**
   * Logs at once but posts the onChannelError callback to the handler thread, so it runs there
   * even when a socket listener reports the error; after the looper has quit the callback does not
   * run.
   */
  private void reportError(final String errorMessage) {
    Log.i(TAG, errorMessage);
    handler.post(new Runnable() {
      @Override
      public void run() {
        events.onChannelError(errorMessage);
      }
    });
  }

  /**
   * Turns org.json's checked JSONException into an unchecked one so the posted builders need no
   * try blocks.
   */
  private static void jsonPut(JSONObject json, String key, Object value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Wraps the payload as {"to": to, "type": type, "payload": json} and emits it with type as the
   * event name. It is not posted, so it runs on the caller's thread and needs mSocket to have been
   * created by connectToRoom. If onChannelSendMessage throws, the final log line is skipped.
   */
  public void sendMessage(String to, String type, JSONObject json) {
    try {
      JSONObject body = new JSONObject();
      body.put("to", to);
      body.put("type", type);
      body.put("payload", json);
      mSocket.emit(type, body);
      try {
        events.onChannelSendMessage(to, type, json);
      } catch (Exception e) {
        events.onThrowSignalExceptionMsg("onChannelSendMessage-->" + ExceptionUtils.toString(e));
        return;
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    Log.i(TAG, "socket send " + type + " to " + to + " payload:" + json.toString());
  }

  /**
   * Same keys as a single outgoing candidate but without a "type" field, since these objects sit
   * inside the removal message's array.
   */
  private JSONObject toJsonCandidate(IceCandidate candidate) {
    JSONObject json = new JSONObject();
    jsonPut(json, "label", candidate.sdpMLineIndex);
    jsonPut(json, "id", candidate.sdpMid);
    jsonPut(json, "candidate", candidate.sdp);
    return json;
  }

  /**
   * Inverse of toJsonCandidate; a missing or mistyped key throws JSONException, which ends up in
   * the message listener's catch and is reported through reportError.
   */
  IceCandidate toJavaCandidate(JSONObject json) throws JSONException {
    return new IceCandidate(json.getString("id"), json.getInt("label"),
        json.getString("candidate"));
  }

  // onSocketIOMessage processes new messages received from io channel.
  public Emitter.Listener onSocketIOMessage = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      try {
        // The first argument must be the whole message as a JSONObject; a missing "type" gives "",
        // which falls to the default branch.
        JSONObject json = (JSONObject) args[0];
        Log.i(TAG, "socket io received   " + json.toString());
        String type = json.optString("type");
        switch (type) {
          case "candidate":
            JSONObject payload = json.getJSONObject("payload");
            // Candidates are applied only after an offer, i.e. in OFFER_RECVED or
            // CANDIDATE_RECVED; earlier ones are dropped and reported.
            if (roomState.ordinal() < ConnectionState.OFFER_RECVED.ordinal()) {
              Log.i(TAG, "recved candidate before offered, drop it.");
              events.onThrowSignalExceptionMsg("onRemoteRestart-->recved Candidate before OFFER msg");
              return;
            }
            stateChanged(ConnectionState.CANDIDATE_RECVED);
            try {
              events.onRemoteIceCandidate(toJavaCandidate(payload));
            } catch (Exception e) {
              events.onThrowSignalExceptionMsg("onRemoteIceCandidate-->" + ExceptionUtils.toString(e));
            }
            break;
          case "remove-candidates":
            // Removals are read from a top-level "candidates" array, not from "payload", and no
            // state is checked. If one entry fails to parse, the whole message is abandoned and
            // the callback is not invoked.
            JSONArray candidateArray = json.getJSONArray("candidates");
            IceCandidate[] candidates = new IceCandidate[candidateArray.length()];
            for (int i = 0; i < candidateArray.length(); ++i) {
              candidates[i] = toJavaCandidate(candidateArray.getJSONObject(i));
            }
            try {
              events.onRemoteIceCandidatesRemoved(candidates);
            } catch (Exception e) {
              events.onThrowSignalExceptionMsg("onRemoteIceCandidatesRemoved-->" + ExceptionUtils.toString(e));
            }
            break;
          case "offer":
            JSONObject offerPayload = json.getJSONObject("payload");
            // Built before the duplicate check, so a missing "sdp" fails with JSONException even
            // for a duplicate offer; type is "offer" in this branch.
            SessionDescription sdp = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(type), offerPayload.getString("sdp"));
            // An offer was already received, so this one is a duplicate.
            if (roomState.ordinal() >= ConnectionState.OFFER_RECVED.ordinal()) {
              Log.i(TAG, "recved duplicate OFFER msg, rtc in ROM is crash? what should we do?");
              events.onReportEvent("13452", "");
              events.forceDisconnectRTC("recved duplicate OFFER msg");
              return;
            }
            stateChanged(ConnectionState.OFFER_RECVED);
            try {
              events.onRemoteDescription(sdp);
            } catch (Exception e) {
              events.onThrowSignalExceptionMsg("onRemoteDescription-->" + ExceptionUtils.toString(e));
            }
            break;
          case "join":
            // A join is accepted only in INIT, CONNECTING or CONNECTED; once JOINED or later, a
            // repeat is ignored.
            if (roomState.ordinal() >= ConnectionState.JOINED.ordinal()) {
              events.onThrowSignalExceptionMsg("onRecvRemoteJoin-->recved duplicate join msg, just ignore it.");
              return;
            }
            // The join is reported through the exception-message callback. JOINED is set before
            // collectSignalParameters fires onConnectedToRoom on this listener's thread.
            events.onThrowSignalExceptionMsg("onRecvRemoteJoin-->recved remote joined msg.");
            stateChanged(ConnectionState.JOINED);
            collectSignalParameters();
            break;
          default:
            // Unknown types, including the empty string from a missing "type", are reported and do
            // not change state.
            events.onThrowSignalExceptionMsg("socketio message JSON parsing error: "+type);
            break;
        }
      } catch (JSONException e) {
        // Missing payloads or malformed candidate fields reach onChannelError through
        // reportError's post to the handler thread.
        reportError("socketio message JSON parsing error: " + e.toString());
      }
    }
  };
}
