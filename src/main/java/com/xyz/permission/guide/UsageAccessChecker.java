/*
 * Answers from the API level alone whether usage access exists; it does not check whether access
 * is granted.
 */
package com.xyz.permission.guide;

import android.os.Build;

public class UsageAccessChecker {

    /** Whether this Android release has the usage access setting (API 21 and up). */
    public static boolean isUsageAccessEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
