// Stand-in for the WebRTC engine (org.hmwebrtc): its log, written to android.util.Log.
package org.hmwebrtc;

import android.util.Log;

public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
