/*
 * Bridges to the analytics module: it packs the action into a one-entry parameter map and sends
 * the category as the event name, with an optional label.
 */
package com.xxx.czean.mazzer.device;

import com.koala.analytics.module.AnalyticsEvent;
import com.koala.analytics.module.AnalyticsManager;

import java.util.HashMap;

/**
 * Logs a category/action/label event through the analytics module: the category is the event
 * name, the label its label, the action a parameter.
 */
public class AnalyticsUtils {

    public static void logEvent(String category, String action) {
        // Sends the event with a null label.
        logEvent(category, action, null);
    }

    public static void logEvent(String category, String action, String label) {
        // A fresh map is built on each call, so events never share parameters; HashMap also stores
        // a null action under the "action" key.
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        AnalyticsManager.logEvent(new AnalyticsEvent.Builder()
                .setEventName(category)
                .setLabel(label)
                .setParams(params)
                .build());
    }
}
