/*
 * Holds the current remote config as one parsed JSONObject that is replaced as a whole, and
 * answers typed lookups from it with fixed fallbacks. Each getter reads a single key from
 * whichever object is current at the moment of the call. A missing key, or one of the wrong type,
 * gives the default rather than an error.
 */
package com.xxx.czean.mazzer.config.remote;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Answers from the last good config JSON (see ConfigFetcher), with plain defaults until one is
 * loaded: no target app, no ad unit overrides, mode 0, locker off.
 */
public class RemoteConfig {

    /**
     * volatile, so a config swapped in on the fetch thread is seen by the next read on another
     * thread. It starts as an empty object, so every getter has an answer before
     * ScreenConfigManager.init runs.
     */
    private static volatile JSONObject config = new JSONObject();

    /**
     * Replaces the config when json parses as an object; otherwise keeps the current one.
     */
    static boolean update(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            // The field is assigned only after the constructor succeeds, so a malformed string
            // never replaces the current config; a JSON array or a bare value throws and returns
            // false.
            config = new JSONObject(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Package of the app the security tile opens or scans for. */
    public static String getTargetAppName() {
        // An absent key gives the empty string; optString turns a non-string value into its text.
        return config.optString("target_app", "");
    }

    /** oid -> ad unit id, or null. */
    public static JSONObject getAdUiConfig() {
        return config.optJSONObject("ad_ui");
    }

    /** oid -> ad unit id, or null; AdManager reads it before the ad-ui config. */
    public static JSONObject getNaaiConfig() {
        return config.optJSONObject("naai");
    }

    /** The mode that picks the home screen's third tile (CleanPolicy.getPolicy). */
    public static int getMode() {
        // A non-numeric value falls back to 0; optInt also accepts numeric strings and truncates a
        // double such as 1.7 to 1.
        return config.optInt("mode", 0);
    }

    public static boolean isLockerEnabled() {
        // optBoolean also accepts the strings "true" and "false".
        return config.optBoolean("locker", false);
    }
}
