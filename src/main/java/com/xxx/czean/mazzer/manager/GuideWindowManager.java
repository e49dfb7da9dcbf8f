/*
 * Keeps one static reference to the guide overlay that was added to the window manager, so
 * showOverlay refuses a second overlay until hideOverlay clears that reference. showOverlay checks
 * the overlay permission, builds centred, dimmed, non-focusable layout params, and records the
 * window only after addView succeeds. hideOverlay clears the reference before it removes the view.
 * isShowing reflects only that reference, not what the system currently displays.
 */
package com.xxx.czean.mazzer.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import com.xxx.czean.mazzer.view.GuideWindow;

/**
 * Shows at most one GuideWindow overlay (type 0 cooler, 1 boost, 2 junk, 3 junk after install)
 * and hides it.
 */
public class GuideWindowManager {

    /**
     * Static, so all callers in the process share it; it is non-null only between a successful
     * addView and the next hideOverlay.
     */
    private static GuideWindow guideWindow;

    public static boolean isShowing() {
        return guideWindow != null;
    }

    /**
     * @return whether the overlay was added; false when one is showing or overlays are not allowed
     */
    public static boolean showOverlay(Context context, int type, Integer tag) {
        // The application context serves both the view and the window manager, so the overlay is
        // not tied to the calling activity's lifetime.
        Context appContext = context.getApplicationContext();
        if (isShowing() || !canDrawOverlays(appContext)) {
            return false;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From O on, overlay windows must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE is only taken
        // below O.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so key input keeps going to the app beneath; FLAG_DIM_BEHIND with
        // dimAmount 0.5 darkens the screen behind the overlay by half.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        GuideWindow window = new GuideWindow(appContext, type, tag);
        // addView throws when, for example, the permission was revoked after the check;
        // guideWindow then stays null, so a later call can try again.
        try {
            getWindowManager(appContext).addView(window, params);
        } catch (Exception e) {
            return false;
        }
        guideWindow = window;
        return true;
    }

    public static void hideOverlay(Context context) {
        if (guideWindow == null) {
            return;
        }
        GuideWindow window = guideWindow;
        // Cleared before removeView, so even when removal throws, the manager counts the overlay
        // as hidden and a new one may be shown.
        guideWindow = null;
        try {
            getWindowManager(context.getApplicationContext()).removeView(window);
        } catch (Exception ignore) {
        }
    }

    /**
     * Below M the overlay permission is granted at install time; from M on, the user toggles it in
     * settings.
     */
    static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
