/*
 * Collects decisions the screens share: whether a clean, boost or cool happened in the last five
 * minutes, figures derived for display, and which features the remote config turns on. Recency
 * reads millisecond timestamps from the default SharedPreferences, and the figures come from
 * SystemUtils readings. The feature switches read RemoteConfig on each call, so they change as
 * soon as a new config is loaded.
 */
package com.xxx.czean.mazzer.manager;

import android.content.Context;
import android.preference.PreferenceManager;

import com.xxx.czean.mazzer.config.remote.RemoteConfig;
import com.xxx.czean.mazzer.device.SystemUtils;

import java.util.Random;

/**
 * Rules shared by the home screen, the result flows and the monitor service.
 */
public class CleanPolicy {

    /** Third home tile: security scan. */
    public static final int POLICY_SECURITY = 0;
    /** Third home tile: wifi boost. */
    public static final int POLICY_APP_LOCK = 1;

    /** A clean, boost or cool within this time counts as recent. */
    public static final long RECENT_INTERVAL_MS = 5 * 60 * 1000L;

    /** Keys of the default SharedPreferences where GuideWindow and the flows store the times. */
    public static final String KEY_LATEST_CLEANED = "latest_cleaned";
    public static final String KEY_LATEST_BOOSTED = "latest_boosted";
    public static final String KEY_LATEST_COOLED = "latest_cooled";

    /**
     * False when no clean time was ever stored.
     */
    public static boolean isRecentlyCleaned(Context context) {
        return isRecent(context, KEY_LATEST_CLEANED);
    }

    public static boolean isRecentlyBoosted(Context context) {
        return isRecent(context, KEY_LATEST_BOOSTED);
    }

    public static boolean isRecentlyCooled(Context context) {
        return isRecent(context, KEY_LATEST_COOLED);
    }

    /**
     * Shared by the three keys. RECENT_INTERVAL_MS is 300,000, so a stored value of 1,000,000
     * counts as recent for clock values 1,000,000 to 1,299,999.
     */
    private static boolean isRecent(Context context, String key) {
        long latest = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getLong(key, 0L);
        long elapsed = System.currentTimeMillis() - latest;
        // latest > 0 treats the missing-key default as never done. elapsed >= 0 rejects a stored
        // time ahead of the clock, while ConfigRequestService treats such a time as due.
        return latest > 0 && elapsed >= 0 && elapsed < RECENT_INTERVAL_MS;
    }

    /** Used memory in percent of the total, 0 when the total cannot be read. */
    public static int getBoostPercent(Context context) {
        long total = SystemUtils.getTotalMemory(context);
        // A non-positive total returns 0 before the division, so it can never divide by zero.
        if (total <= 0) {
            return 0;
        }
        long used = total - SystemUtils.getAvailableMemory(context);
        // Multiplying before dividing keeps the integer result accurate, e.g. total 4,000,000,000
        // with 1,000,000,000 available gives 3,000,000,000 * 100 / 4,000,000,000 = 75. The clamp
        // keeps the result in 0..100 when available exceeds total.
        return (int) Math.max(0, Math.min(100, used * 100 / total));
    }

    /** Battery temperature in Celsius (47.1 when there is no battery broadcast). */
    public static float getTemperature(Context context) {
        return SystemUtils.getBatteryTemperature(context);
    }

    /** Estimated bytes a clean frees: a tenth of the memory in use. */
    public static long estimateReclaimableSize(Context context) {
        // Integer division truncates, e.g. 2,500,000,005 used gives 250,000,000; the max with 0
        // turns a negative reading into 0.
        return Math.max(0L, SystemUtils.getUsedMemory(context) / 10);
    }

    /** Degrees Celsius a cool-down takes off: 1.0 to 5.9. */
    public static float randomScale(Random random) {
        // nextInt(50) gives 0..49, which divided by 10 gives 0.0..4.9 in tenths, plus 1; e.g. 23
        // gives 3.3.
        return 1f + random.nextInt(50) / 10f;
    }

    /** Whether the locker feature is on in the remote config. */
    public static boolean isFeatureEnabled(Context context) {
        // Reads the config on each call, so a newly loaded value applies at once.
        return RemoteConfig.isLockerEnabled();
    }

    /** POLICY_SECURITY or POLICY_APP_LOCK, from the remote config's mode. */
    public static int getPolicy() {
        // Only a mode of exactly 1 selects POLICY_APP_LOCK; the default 0 and any other value,
        // such as 2, fall back to POLICY_SECURITY.
        return RemoteConfig.getMode() == POLICY_APP_LOCK ? POLICY_APP_LOCK : POLICY_SECURITY;
    }

    /**
     * True for every mode except 1.
     */
    public static boolean isNotAppLockMode() {
        return getPolicy() != POLICY_APP_LOCK;
    }
}
