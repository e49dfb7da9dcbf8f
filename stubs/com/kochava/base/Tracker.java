// Stand-in for Kochava's Tracker, offline.
package com.kochava.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// configure() reports one organic attribution ({"attribution":"false"}, no campaign) on the main
// looper, as the service answers when it cannot attribute; sent events are kept in memory
// (readable by tests) and logged.
public final class Tracker {
    private static final List<Event> events = new ArrayList<>();
    private static String attribution = "";

    private Tracker() {
    }

    public static void configure(final Configuration config) {
        Log.i("Tracker", "configured app guid " + config.appGuid);
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (Tracker.class) {
                attribution = "{\"attribution\":\"false\"}";
            }
            if (config.listener != null) config.listener.onAttributionUpdated(getAttribution());
        });
    }

    /** The attribution JSON, or "" while it is not known yet. */
    public static synchronized String getAttribution() {
        return attribution;
    }

    public static void sendEvent(Event event) {
        synchronized (events) {
            events.add(event);
        }
        Log.d("Tracker", "event " + event.type);
    }

    public static List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static final class Event {
        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public static final class Configuration {
        private String appGuid;
        private int logLevel;
        private AttributionUpdateListener listener;

        /**
         * The context is ignored here, while Kochava keeps it for the tracker.
         */
        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        /**
         * The level is stored but never read, so it changes no logging here, unlike Kochava's log
         * level setting.
         */
        public Configuration setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Configuration setAttributionUpdateListener(AttributionUpdateListener listener) {
            this.listener = listener;
            return this;
        }
    }
}
