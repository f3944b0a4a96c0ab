// Stand-in for the WebRTC engine (org.hmwebrtc, native buffers upstream): a frame; the stand-in decodes none.
package org.hmwebrtc;

public class VideoFrame {
}
