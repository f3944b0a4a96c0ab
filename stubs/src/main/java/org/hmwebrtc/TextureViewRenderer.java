// Stand-in for the WebRTC engine (org.hmwebrtc, native upstream): a texture view that renders nothing.
package org.hmwebrtc;

import android.content.Context;
import android.view.TextureView;

public class TextureViewRenderer extends TextureView implements VideoSink {
    public TextureViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void release() {
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
