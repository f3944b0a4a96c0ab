// Stand-in for the common library's tracker (com.tds.common.tracker): keeps each registered log store's events in
// memory. The analytics service it would upload them to is not rebuilt, so nothing leaves the process.
package com.tds.common.tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TdsTrackerManager {

    private static final Map<String, List<Map<String, String>>> STORES = new ConcurrentHashMap<>();

    public static void registerTracker(TdsTrackerConfig config) {
        STORES.putIfAbsent(config.logStore, new ArrayList<Map<String, String>>());
    }

    /** Adds an event to a registered log store; events for a store nobody registered are dropped. */
    public static void trackEvent(String logStore, Map<String, String> event) {
        List<Map<String, String>> events = STORES.get(logStore);
        if (events != null) {
            synchronized (events) {
                events.add(event);
            }
        }
    }
}
