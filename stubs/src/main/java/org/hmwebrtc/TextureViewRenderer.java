// Stand-in for the WebRTC engine (org.hmwebrtc, native upstream): a texture view that renders nothing.
package org.hmwebrtc;

import android.content.Context;
import android.view.TextureView;

public class TextureViewRenderer extends TextureView implements VideoSink {
    private EglBase.Context sharedContext;
    private RendererCommon.ScalingType scalingType;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        this.sharedContext = sharedContext;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void release() {
        sharedContext = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
