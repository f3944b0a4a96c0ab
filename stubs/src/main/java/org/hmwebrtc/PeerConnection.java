// Stand-in for the WebRTC engine's peer connection (org.hmwebrtc, native upstream). It has no network and
// renders nothing: it keeps the descriptions and candidates it is given, answers an offer with the codecs its
// decoder factory supports, gathers loopback candidates (srflx/relay only with a stun:/turn: server), moves ICE
// to CONNECTED once both descriptions are set and a remote candidate arrived (DISCONNECTED when all remote
// candidates are removed, FAILED after ICE_TIMEOUT_MS without one) and computes stats of the stream the offer
// describes (a=framerate, a=framesize, b=AS) for the time it has been connected.
package org.hmwebrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);

        void onAddTrack(VideoTrack track);
    }

    static final long ICE_TIMEOUT_MS = 500;
    private static int nextPort = 50000;

    private final List<IceServer> iceServers;
    private final Observer observer;
    private final MediaCodecVideoDecoderFactory decoderFactory;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final Timer timer = new Timer("PeerConnection");
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private long connectedMs;
    private long receivedMs;

    PeerConnection(List<IceServer> iceServers, Observer observer, MediaCodecVideoDecoderFactory decoderFactory) {
        this.iceServers = iceServers;
        this.observer = observer;
        this.decoderFactory = decoderFactory;
    }

    /**
     * The SdpObserver hears success or failure before this returns, on the caller's thread,
     * whereas WebRTC reports the result later from its signaling thread. Here only a leading v=0
     * and some m= line are checked, where WebRTC parses the whole description.
     */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp.description == null || !sdp.description.startsWith("v=0") || !sdp.description.contains("\nm=")) {
            sdpObserver.onSetFailure("Failed to parse SessionDescription: " + sdp.description);
            return;
        }
        remoteDescription = sdp;
        if (sdp.description.contains("\nm=video")) {
            observer.onAddTrack(new VideoTrack());
        }
        sdpObserver.onSetSuccess();
    }

    /** Answers each m= section of the remote offer with its supported codecs, receiving only. */
    public synchronized void createAnswer(SdpObserver sdpObserver) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
            return;
        }
        List<String> codecs = decoderFactory.getSupportedCodecs();
        StringBuilder answer = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String section : remoteDescription.description.split("\r?\nm=")) {
            if (section.startsWith("v=0")) {
                continue;
            }
            String[] lines = section.split("\r?\n");
            String[] m = lines[0].split(" ");
            StringBuilder payloads = new StringBuilder();
            StringBuilder attributes = new StringBuilder();
            for (String line : lines) {
                if (line.startsWith("a=mid:")) {
                    attributes.append(line).append("\r\n");
                } else if (line.startsWith("a=rtpmap:")) {
                    String payload = line.substring(9, line.indexOf(' '));
                    String codec = line.substring(line.indexOf(' ') + 1).split("/")[0];
                    if (!m[0].equals("video") || codecs.contains(codec.toUpperCase())) {
                        payloads.append(' ').append(payload);
                        attributes.append(line).append("\r\n");
                    }
                }
            }
            if (payloads.length() == 0) {
                sdpObserver.onCreateFailure("No supported codec for m=" + lines[0]);
                return;
            }
            answer.append("m=").append(m[0]).append(" 9 ").append(m[2]).append(payloads).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n").append(attributes).append("a=recvonly\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (this) {
            if (remoteDescription == null) {
                sdpObserver.onSetFailure("SetLocalDescription called before the remote offer.");
                return;
            }
            localDescription = sdp;
        }
        // Local candidates and ICE state changes reach the observer synchronously, before
        // setLocalDescription returns. WebRTC gathers candidates in the background and reports
        // them, like its state changes, from its own threads.
        sdpObserver.onSetSuccess();
        gatherCandidates();
        checkConnectivity();
    }

    private void gatherCandidates() {
        int port = nextPort++;
        String mid = localDescription.description.replaceAll("(?s).*?a=mid:(\\S+).*", "$1");
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
        for (IceServer server : iceServers) {
            String type = server.uri.startsWith("stun") ? "srflx" : "relay";
            observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:2 1 udp 1686052607 127.0.0.1 " + port
                    + " typ " + type + " raddr 127.0.0.1 rport " + port + " generation 0"));
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (remoteDescription == null || iceState == IceConnectionState.CLOSED) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        // One remote candidate is enough for CONNECTED here, with no connectivity check. WebRTC
        // connects only once STUN checks succeed on a candidate pair.
        checkConnectivity();
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        synchronized (this) {
            for (IceCandidate candidate : candidates) {
                for (int i = remoteCandidates.size() - 1; i >= 0; i--) {
                    if (remoteCandidates.get(i).sdp.equals(candidate.sdp)) {
                        remoteCandidates.remove(i);
                    }
                }
            }
            if (iceState != IceConnectionState.CONNECTED || !remoteCandidates.isEmpty()) {
                return true;
            }
            receivedMs += System.currentTimeMillis() - connectedMs;
        }
        setIceState(IceConnectionState.DISCONNECTED);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (PeerConnection.this) {
                    if (iceState != IceConnectionState.DISCONNECTED) {
                        return;
                    }
                }
                setIceState(IceConnectionState.FAILED);
            }
        }, ICE_TIMEOUT_MS);
        return true;
    }

    private void checkConnectivity() {
        boolean checking;
        synchronized (this) {
            if (localDescription == null || remoteCandidates.isEmpty() || iceState == IceConnectionState.CONNECTED
                    || iceState == IceConnectionState.FAILED || iceState == IceConnectionState.CLOSED) {
                return;
            }
            checking = iceState == IceConnectionState.NEW;
            connectedMs = System.currentTimeMillis();
        }
        if (checking) {
            setIceState(IceConnectionState.CHECKING);
        }
        setIceState(IceConnectionState.CONNECTED);
    }

    private void setIceState(IceConnectionState state) {
        synchronized (this) {
            iceState = state;
        }
        observer.onIceConnectionChange(state);
    }

    private synchronized long connectedTimeMs() {
        return receivedMs + (iceState == IceConnectionState.CONNECTED ? System.currentTimeMillis() - connectedMs : 0);
    }

    private long offered(String regex, long fallback) {
        String found = remoteDescription.description.replaceAll("(?s).*?" + regex + ".*", "$1");
        return found.length() == remoteDescription.description.length() ? fallback : Long.parseLong(found);
    }

    /** The legacy report of the video stream received so far. */
    public void getStats(StatsObserver statsObserver) {
        // The StatsObserver is called before getStats returns. WebRTC collects stats
        // asynchronously and calls back from its signaling thread.
        long ms = connectedTimeMs();
        long fps = offered("a=framerate:(\\d+)", 30);
        long frames = ms * fps / 1000;
        long bytes = ms * offered("b=AS:(\\d+)", 2000) / 8;
        String codec = localDescription.description.replaceAll("(?s).*?m=video.*?a=rtpmap:\\d+ ([^/]+).*", "$1");
        String[][] values = {{"ssrc", "1"}, {"transportId", "Channel-0-1"}, {"googTrackId", "video0"}, {"mediaType", "video"},
                {"googCodecName", codec}, {"codecImplementationName", "MediaCodec"}, {"googContentType", "realtime"},
                {"bytesReceived", "" + bytes}, {"packetsReceived", "" + (bytes + 1199) / 1200}, {"packetsLost", "0"},
                {"framesDecoded", "" + frames}, {"googFrameRateReceived", "" + fps}, {"googFrameRateDecoded", "" + fps},
                {"googFrameRateOutput", "" + fps},
                {"googFrameWidthReceived", "" + (frames > 0 ? offered("a=framesize:\\d+ (\\d+)-\\d+", 1280) : 0)},
                {"googFrameHeightReceived", "" + (frames > 0 ? offered("a=framesize:\\d+ \\d+-(\\d+)", 720) : 0)},
                {"googDecodeMs", "" + 250 / fps}, {"googRenderDelayMs", "" + 1000 / fps}, {"googJitterBufferMs", "" + 1000 / fps},
                {"googTargetDelayMs", "" + 2250 / fps}, {"googCurrentDelayMs", "" + 2250 / fps}, {"googNacksSent", "0"}};
        StatsReport.Value[] reportValues = new StatsReport.Value[values.length];
        for (int i = 0; i < values.length; i++) {
            reportValues[i] = new StatsReport.Value(values[i][0], values[i][1]);
        }
        statsObserver.onComplete(new StatsReport[]{new StatsReport("ssrc", reportValues)});
    }

    /** The standard report: the loopback candidate pair, 1 ms round trip. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // Only one fixed candidate pair is reported. WebRTC's standard report also holds
        // transport, candidate, codec and RTP stream entries.
        Map<String, Object> members = new HashMap<>();
        members.put("state", "succeeded");
        members.put("currentRoundTripTime", 0.001);
        Map<String, RTCStats> stats = new HashMap<>();
        stats.put("CP1", new RTCStats("candidate-pair", members));
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    /** Closes without calling the observer back. */
    public void dispose() {
        timer.cancel();
        synchronized (this) {
            iceState = IceConnectionState.CLOSED;
            remoteCandidates.clear();
        }
    }
}
