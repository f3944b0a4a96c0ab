// Stand-in for the WebRTC engine (org.hmwebrtc, native upstream): a surface view that renders nothing.
package org.hmwebrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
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
