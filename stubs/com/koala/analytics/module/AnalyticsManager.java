// Stand-in for the koala analytics module's reporter, offline.
package com.koala.analytics.module;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// Keeps every logged event in memory (readable by tests) and logs it.
public final class AnalyticsManager {
    private static final List<AnalyticsEvent> events = new ArrayList<>();

    private AnalyticsManager() {
    }

    public static void logEvent(AnalyticsEvent event) {
        synchronized (events) {
            events.add(event);
        }
        Log.d("AnalyticsManager", event.toString());
    }

    public static List<AnalyticsEvent> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
