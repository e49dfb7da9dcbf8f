/*
 * Decides whether a prompt for the return to the home screen may appear. The static started flag,
 * written through setStarted, blocks all three prompts while it is true. The auto clean overlay
 * also needs no overlay already showing and overlay permission before OverlayManager.show runs.
 */
package com.xxx.czean.mazzer.manager;

import android.content.Context;

import com.xxx.czean.mazzer.view.GuideWindow;

/**
 * The prompts shown when the user comes back to the home screen: the auto clean overlay, the
 * boost guide and the cooler guide.
 */
public class AutoCleanManager {

    /** True while an AutoCleanView is attached to a window. */
    private static boolean started;

    /**
     * A plain static field with no synchronization; every prompt here is skipped until it is set
     * back to false.
     */
    public static void setStarted(boolean isStarted) {
        started = isStarted;
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * The auto clean overlay (AutoCleanView): mode 1 runs the fan animation, any other mode shows
     * the uninstall-clean size.
     */
    public static void showAutoCleanOverlay(Context context, int mode) {
        Context appContext = context.getApplicationContext();
        // The started flag and a visible overlay both stop a second copy, and without
        // draw-over-apps permission nothing is attempted.
        if (started || OverlayManager.isShowing() || !GuideWindowManager.canDrawOverlays(appContext)) {
            return;
        }
        OverlayManager.show(appContext, mode);
    }

    /** The memory clean (boost) guide overlay. */
    public static void showBoostGuide(Context context) {
        if (!started) {
            // Only the started flag is checked here, unlike the auto clean overlay above.
            GuideWindowManager.showOverlay(context, 1, GuideWindow.TYPE_BOOSTER);
        }
    }

    /** The cooler guide overlay. */
    public static void showCoolerGuide(Context context) {
        if (!started) {
            GuideWindowManager.showOverlay(context, 0, GuideWindow.TYPE_COOLER);
        }
    }
}
