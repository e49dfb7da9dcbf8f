/*
 * Resolves the intent that opens an installed app from the launcher, returning null for a null
 * package name before it asks the package manager.
 */
package com.xxx.czean.mazzer.device;

import android.content.Context;
import android.content.Intent;

public class AppLaunchUtils {

    /** The launcher intent of the package, or null when it is not installed or not launchable. */
    public static Intent getLaunchIntent(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }
}
