// Stand-in for the common library's tracker (com.tds.common.tracker). The analytics service it would upload
// events to is not rebuilt, so registered trackers keep nothing and events are dropped.
package com.tds.common.tracker;

import java.util.Map;

public class TdsTrackerManager {

    public static void registerTracker(TdsTrackerConfig config) {
    }

    public static void trackEvent(String logStore, Map<String, String> event) {
    }
}
