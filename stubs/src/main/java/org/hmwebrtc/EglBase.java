// Stand-in for the WebRTC engine (org.hmwebrtc, native upstream): an EGL base that holds no GL context.
package org.hmwebrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }
        };
    }

    Context getEglBaseContext();
}
