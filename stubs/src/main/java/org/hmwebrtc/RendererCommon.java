// Stand-in for the WebRTC engine (org.hmwebrtc): renderer scaling types and events.
package org.hmwebrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FILL }
}
