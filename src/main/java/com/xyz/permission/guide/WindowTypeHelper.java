/*
 * Picks a WindowManager layout type from the running API level alone; callers put the result into
 * LayoutParams.type.
 */
package com.xyz.permission.guide;

import android.os.Build;
import android.view.WindowManager;

public class WindowTypeHelper {

    /**
     * The window type for an overlay: the app overlay type on O and up; below that a toast window
     * (needs no overlay permission) when preferToast and the release still allows it, else a phone
     * window.
     */
    public static int getWindowType(boolean preferToast) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        // N_MR1 is API 25, so the toast type is used only up to API 24; later releases fall back
        // to TYPE_PHONE.
        if (preferToast && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return WindowManager.LayoutParams.TYPE_TOAST;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }
}
