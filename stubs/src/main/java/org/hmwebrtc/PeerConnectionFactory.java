// Stand-in for the WebRTC engine (org.hmwebrtc, native upstream): makes stand-in peer connections.
package org.hmwebrtc;

import java.util.List;

public class PeerConnectionFactory {
    public static class Options {
    }

    public static class Builder {
        private MediaCodecVideoDecoderFactory decoderFactory;

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoDecoderFactory(MediaCodecVideoDecoderFactory decoderFactory) {
            this.decoderFactory = decoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(decoderFactory);
        }
    }

    private final MediaCodecVideoDecoderFactory decoderFactory;

    private PeerConnectionFactory(MediaCodecVideoDecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Returns null, as the engine does, when an ICE server URI is not a stun: or turn: URI. */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        for (PeerConnection.IceServer server : iceServers) {
            if (!server.uri.matches("(stun|stuns|turn|turns):.+")) {
                return null;
            }
        }
        return new PeerConnection(iceServers, observer, decoderFactory);
    }
}
