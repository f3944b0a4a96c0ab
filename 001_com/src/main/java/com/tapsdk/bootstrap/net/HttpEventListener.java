/*
 * Both callbacks feed one sdk-network event holding the URL, a result and the time taken in
 * milliseconds. A call that finished records its HTTP status code, an error status included, while
 * a failed call records the simple class name of its IOException, such as SocketTimeoutException.
 */
package com.tapsdk.bootstrap.net;

import com.tds.common.net.TdsHttp;
import com.tds.common.tracker.TdsTrackerManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Records each API call's outcome and duration in the network tracker. */
public class HttpEventListener implements TdsHttp.EventListener {

    @Override
    public void callEnd(TdsHttp.Request request, TdsHttp.Response response, long tookMillis) {
        track(request, String.valueOf(response.code()), tookMillis);
    }

    @Override
    public void callFailed(TdsHttp.Request request, IOException e, long tookMillis) {
        track(request, e.getClass().getSimpleName(), tookMillis);
    }

    private static void track(TdsHttp.Request request, String result, long tookMillis) {
        Map<String, String> event = new HashMap<>();
        event.put("url", request.url());
        event.put("result", result);
        event.put("took", String.valueOf(tookMillis));
        TdsTrackerManager.trackEvent("sdk-network", event);
    }
}
