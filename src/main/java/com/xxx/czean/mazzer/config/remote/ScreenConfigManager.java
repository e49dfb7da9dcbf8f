/*
 * Persists the config JSON together with the time it was stored. At start it pushes the stored
 * text into RemoteConfig, so the app runs on the last good download before any new fetch.
 * ConfigRequestService compares the stored time against the clock.
 */
package com.xxx.czean.mazzer.config.remote;

import android.content.Context;

import com.xxx.czean.mazzer.device.SystemUtils;

/**
 * Keeps the last good config JSON in preferences and loads it into RemoteConfig at start.
 */
public class ScreenConfigManager {

    static final String KEY_CONFIG_JSON = "remote_config_json";
    public static final String KEY_CONFIG_TIME = "remote_config_time";

    /**
     * Loads the stored config; with none stored (or one that does not parse) the defaults apply.
     */
    public static void init(Context context) {
        // An empty stored string makes update return false, so the "{}" fallback resets
        // RemoteConfig to an empty object and every getter gives its default.
        if (!RemoteConfig.update(SystemUtils.getStringPref(context, "", KEY_CONFIG_JSON))) {
            RemoteConfig.update("{}");
        }
    }

    /**
     * ConfigFetcher calls this only after RemoteConfig.update has accepted the json, so the stored
     * text parses; the time is written second and marks the fetch as done.
     */
    static void store(Context context, String json) {
        SystemUtils.putStringPref(context, json, KEY_CONFIG_JSON);
        SystemUtils.putLongPref(context, System.currentTimeMillis(), KEY_CONFIG_TIME);
    }
}
