/*
 * Asks AppOpsManager about this app's usage-stats op, by uid and package name. Only MODE_ALLOWED
 * counts, so MODE_DEFAULT reports false. Any exception, such as a missing service, also reports
 * false.
 */
package com.xyz.permission.guide;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

/**
 * Usage access (the "Apps with usage access" setting) for this app.
 */
public class PermissionChecker {

    public static boolean isGranted(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }
}
