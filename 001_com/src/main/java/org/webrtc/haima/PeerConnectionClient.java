/*
 * Drives one receive-only WebRTC peer connection on a single-thread executor, so factory,
 * connection and SDP steps run in the order they are called. Callers create the factory, then the
 * connection with the remote sinks and ICE servers, and only then set the remote offer. The SDP
 * observer then creates and sets the answer on its own and reports it for sending. PCObserver
 * turns ICE state changes into connect, reconnect, disconnect and failure events, and a timer
 * queues both kinds of stats request on the same executor. close stops the timer, disposes the
 * connection and shuts the executor down, after which the executor rejects any further call.
 */
package org.webrtc.haima;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.hmwebrtc.EglBase;
import org.hmwebrtc.IceCandidate;
import org.hmwebrtc.MediaCodecVideoDecoderFactory;
import org.hmwebrtc.PeerConnection;
import org.hmwebrtc.PeerConnectionFactory;
import org.hmwebrtc.RTCStatsCollectorCallback;
import org.hmwebrtc.RTCStatsReport;
import org.hmwebrtc.SdpObserver;
import org.hmwebrtc.SessionDescription;
import org.hmwebrtc.StatsObserver;
import org.hmwebrtc.StatsReport;
import org.hmwebrtc.VideoSink;
import org.hmwebrtc.VideoTrack;

/**
 * Receiving peer connection: it creates the factory and the peer connection, answers the remote
 * offer by itself, adds and removes remote candidates, and reports local candidates, the
 * connection state and periodic stats through PeerConnectionEvents. Every call runs on the
 * client's own executor thread.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";

    /**
     * Work that touches factory or peerConnection is queued here. Observer callbacks also queue
     * their follow-up connection calls here instead of calling the connection directly.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    private final EglBase rootEglBase;
    private final PeerConnectionEvents events;

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private List<VideoSink> remoteSinks;
    private SessionDescription localSdp;
    private Timer statsTimer;
    /**
     * Volatile because isICEConnected reads it from caller threads while the observer writes it
     * from the engine's callbacks.
     */
    private volatile boolean iceConnected;
    /**
     * Set on DISCONNECTED and cleared by the next CONNECTED, which is what turns that CONNECTED
     * into onReConnected instead of a first connect.
     */
    private boolean iceDisconnected;

    /**
     * Peer connection parameters, as the adapter passes them; the codec is chosen through the
     * decoder factory's static flags, so this client reads none of them.
     */
    public static class PeerConnectionParameters {
        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                Object dataChannelParameters, String cid) {
        }
    }

    /**
     * Peer connection events.
     */
    public interface PeerConnectionEvents {
        void onLocalDescriptionCreated(SessionDescription sdp);

        void onLocalDescriptionSet(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onConnected();

        void onReConnected();

        void onIceConnected();

        void onDisconnected(String reason);

        void onIceDisconnected();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionStatsReady(RTCStatsReport report);

        void onPeerConnectionError(String description);

        void onSDPError(String description);

        void onThrowPeerExceptionMsg(String msg);
    }

    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters peerConnectionParameters,
                                PeerConnectionEvents events) {
        // The EGL base is kept for the decoder factory that createPeerConnectionFactory builds
        // later.
        this.rootEglBase = eglBase;
        this.events = events;
    }

    public void createPeerConnectionFactory(final PeerConnectionFactory.Options options) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The decoder factory decodes with MediaCodec using the shared EGL context.
                // factory stays null until this task runs, so this method must be called before
                // createPeerConnection, whose task reads the field on the same thread.
                factory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setVideoDecoderFactory(new MediaCodecVideoDecoderFactory(rootEglBase.getEglBaseContext()))
                        .createPeerConnectionFactory();
            }
        });
    }

    /**
     * Remote video goes to the given sinks. A peer connection the engine refuses, for example for
     * an ICE server URI it can't use, is reported as PEER_CONNECTION_FAILED.
     */
    public void createPeerConnection(final List<VideoSink> remoteSinks, final List<PeerConnection.IceServer> iceServers) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The sinks are stored before the connection exists, so onAddTrack finds them when
                // a remote track arrives.
                PeerConnectionClient.this.remoteSinks = remoteSinks;
                peerConnection = factory.createPeerConnection(iceServers, pcObserver);
                if (peerConnection == null) {
                    events.onPeerConnectionError("PEER_CONNECTION_FAILED");
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Without a connection the offer is dropped and reported only as an exception
                // message, not as an SDP error.
                if (peerConnection == null) {
                    events.onThrowPeerExceptionMsg("setRemoteDescription-->peerConnection is null");
                    return;
                }
                // Success comes back through sdpObserver.onSetSuccess. At that point localSdp is
                // still null, so the observer goes on to create the answer.
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A missing connection and a candidate the engine refuses are reported the same
                // way. The candidate is neither retried nor kept.
                if (peerConnection == null || !peerConnection.addIceCandidate(candidate)) {
                    events.onThrowPeerExceptionMsg("addRemoteIceCandidate-->candidate refused: " + candidate.sdp);
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Removals that arrive before the connection exists, or after close, are ignored
                // without any event.
                if (peerConnection != null) {
                    peerConnection.removeIceCandidates(candidates);
                }
            }
        });
    }

    public boolean isICEConnected() {
        return iceConnected;
    }

    /**
     * While enabled, both stats reports are requested every periodMs.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        // Any running timer is cancelled first, so repeated calls never leave two timers running,
        // and passing false only stops the stats.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (!enable) {
            return;
        }
        // Timer rejects a zero or negative period, so periodMs must be positive when enabling.
        statsTimer = new Timer("PCStats");
        statsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only queues getStats on the executor, so stats requests never
                // run alongside other connection work. With a period of 1000, the first request is
                // queued at once and then one each second.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        getStats();
                    }
                });
            }
        }, 0, periodMs);
    }

    private void getStats() {
        if (peerConnection == null) {
            return;
        }
        // Both the legacy and the standard stats API are asked on each tick. Their results arrive
        // separately, through the two overloads of onPeerConnectionStatsReady.
        peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                events.onPeerConnectionStatsReady(reports);
            }
        });
        peerConnection.getStats(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport report) {
                events.onPeerConnectionStatsReady(report);
            }
        });
    }

    /**
     * Stops the stats and disposes the peer connection, waiting for calls already queued. No
     * event is sent from here.
     */
    public void close() {
        // The timer is stopped first, so no new stats task is queued behind the disposal.
        enableStatsEvents(false, 0);
        // This task is queued behind any pending calls, so those calls run against the live
        // connection before it is disposed.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.dispose();
                    peerConnection = null;
                }
                factory = null;
                iceConnected = false;
            }
        });
        // shutdown lets queued tasks finish. The wait is capped at 2 s, and close returns after
        // that even if disposal is still running.
        executor.shutdown();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "close interrupted: " + e);
        }
    }

    /**
     * Forwards engine callbacks straight to events on whatever thread the engine calls from,
     * without going through the executor.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        /**
         * ICE failure is reported and ends the connection; connecting again after a disconnect is
         * reported as a reconnect.
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.i(TAG, "IceConnectionState: " + state);
            // iceConnected is true only in CONNECTED. COMPLETED and every other state set it to
            // false.
            iceConnected = state == PeerConnection.IceConnectionState.CONNECTED;
            // Example: CONNECTED gives onIceConnected then onConnected. A later DISCONNECTED gives
            // onIceDisconnected, and the CONNECTED after it gives only onReConnected.
            if (state == PeerConnection.IceConnectionState.CONNECTED && iceDisconnected) {
                iceDisconnected = false;
                events.onReConnected();
            } else if (state == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
                events.onConnected();
            } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                iceDisconnected = true;
                events.onIceDisconnected();
            } else if (state == PeerConnection.IceConnectionState.FAILED) {
                events.onPeerConnectionError("ICE_CONNECTION_FAILED");
                events.onDisconnected("ICE_CONNECTION_FAILED");
            }
        }

        @Override
        public void onAddTrack(VideoTrack track) {
            // Every stored sink receives each remote video track.
            for (VideoSink sink : remoteSinks) {
                track.addSink(sink);
            }
        }
    }

    /**
     * The remote offer once set is answered; the answer once created is set, and once set is
     * handed on to be sent.
     */
    private class SDPObserver implements SdpObserver {
        /**
         * Trace: setting the offer calls onSetSuccess with localSdp null, which creates the
         * answer. Creating the answer stores localSdp and queues setLocalDescription, whose
         * onSetSuccess now sees localSdp and reports it. localSdp is what tells the two
         * onSetSuccess calls apart.
         */
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            // Stored before the set is queued, so the second onSetSuccess takes the reporting
            // branch.
            localSdp = sdp;
            events.onLocalDescriptionCreated(sdp);
            // Queued on the executor like every other connection call, after the created event has
            // been sent.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null) {
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            if (localSdp != null) {
                events.onLocalDescriptionSet(localSdp);
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null) {
                        peerConnection.createAnswer(sdpObserver);
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // A failure at either step ends the exchange with nothing retried. The prefix tells a
            // create failure from a set failure.
            events.onSDPError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onSDPError("setSDP error: " + error);
        }
    }
}
