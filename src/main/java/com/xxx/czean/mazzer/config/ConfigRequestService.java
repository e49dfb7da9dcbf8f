/*
 * Gates the remote config download: it compares the stored time of the last saved config with the
 * clock and starts ConfigFetcher only when six hours have passed or the stored time lies in the
 * future.
 */
package com.xxx.czean.mazzer.config;

import android.content.Context;

import com.xxx.czean.mazzer.config.remote.ConfigFetcher;
import com.xxx.czean.mazzer.config.remote.ScreenConfigManager;
import com.xxx.czean.mazzer.device.SystemUtils;

/**
 * Refreshes the remote config when the last good fetch is older than FETCH_INTERVAL_MS.
 */
public class ConfigRequestService {

    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms.
     */
    static final long FETCH_INTERVAL_MS = 6 * 60 * 60 * 1000L;

    /**
     * Returns true when a fetch was started, not when it succeeded. The stored time moves on only
     * after a good download is stored, so after a failed fetch the next call is due again. With no
     * stored time the default 0 makes elapsed the whole clock value, so the first call always
     * fetches.
     */
    public static boolean startIfDue(Context context) {
        long last = SystemUtils.getLongPref(context, 0L, ScreenConfigManager.KEY_CONFIG_TIME);
        long elapsed = System.currentTimeMillis() - last;
        // A stored time in the future (clock set back) counts as due.
        if (elapsed >= 0 && elapsed < FETCH_INTERVAL_MS) {
            return false;
        }
        ConfigFetcher.fetch(context);
        return true;
    }
}
