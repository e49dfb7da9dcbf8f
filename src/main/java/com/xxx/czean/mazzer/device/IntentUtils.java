/*
 * Opens outside activities from any context: the store page, a web link or another app's launcher
 * entry. Every intent gets FLAG_ACTIVITY_NEW_TASK, so a context that is not an activity can start
 * it too.
 */
package com.xxx.czean.mazzer.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

    /** Opens this app's store page: the market app, else the Play web page. */
    public static void openMarket(Context context) {
        String pkg = context.getPackageName();
        // Tries the market scheme first and opens the https page only when no app handles it; if
        // neither resolves, nothing happens.
        if (!openLink(context, "market://details?id=" + pkg)) {
            openLink(context, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    /** Views the url; false when no activity handles it. */
    public static boolean openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking resolveActivity first turns a missing handler into false, instead of letting
        // startActivity throw ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    public static void openApp(Context context, String packageName) {
        Intent intent = AppLaunchUtils.getLaunchIntent(context, packageName);
        // A package that is not installed or has no launcher entry yields null and is silently
        // ignored.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
