/*
 * Opens the system usage-access settings screen and lays a full-screen guide view over it through
 * the WindowManager; if adding that window throws, it launches PermissionGuideActivity 1000 ms
 * later instead. showOverlay first removes any earlier overlay, then starts a HomeKeyWatcher whose
 * home and recents callbacks, the back key and any touch on the view all lead to dismissOverlay.
 * The static fields carry the current view, its animation, the window manager and the watcher from
 * showOverlay to dismissOverlay.
 */
package com.xyz.permission.guide;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.AnimationUtils;
import com.xyz.permission.guide.ui.PermissionGuideActivity;

/**
 * All state is static, so only one overlay, watcher and animation are tracked at a time. A second
 * showOverlay call dismisses the first before it replaces the stored references.
 */
public class PermissionGuideOverlay {
    /**
     * Set in showOverlay before windowManager, so whenever dismissOverlay finds windowManager and
     * overlayView both set, this is set too.
     */
    private static LottieAnimationView usageAnimation;

    /**
     * dismissOverlay never clears these references, so a repeated call goes through its try block
     * again and any exception there is caught.
     */
    private static WindowManager windowManager = null;
    private static HomeKeyWatcher homeKeyWatcher = null;
    private static View overlayView;

    public static void openUsageAccessSettings(final Context context, final String guide) {
        // With a null context, or when UsageAccessChecker.isUsageAccessEnabled() returns false,
        // neither the settings screen nor the overlay is shown.
        if (context == null || !UsageAccessChecker.isUsageAccessEnabled()) {
            return;
        }
        final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK with it clears
        // that task first; EXCLUDE_FROM_RECENTS and NO_HISTORY keep the screen out of recents and
        // history.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(intent);
            // Runs only if startActivity did not throw. The application context is used because
            // the calling fragment's activity has already been finished by the allow click.
            showOverlay(context.getApplicationContext(), guide);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showOverlay(final Context context, String guide) {
        if (context == null) {
            return;
        }
        // A new watcher is created on every call, so the previous overlay and watcher go first.
        dismissOverlay();
        // The watcher is created before the view, so the fallback path at the end must stop it
        // again.
        homeKeyWatcher = new HomeKeyWatcher(context);
        homeKeyWatcher.setOnHomeKeyListener(new HomeKeyWatcher.OnHomeKeyListener() {
            @Override
            public void onHomePressed() {
                dismissOverlay();
            }

            @Override
            public void onRecentsPressed() {
                dismissOverlay();
            }
        });
        homeKeyWatcher.start();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.type = WindowTypeHelper.getWindowType(true);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
        // FLAG_NOT_FOCUSABLE is not set, so the window can take key focus for the back-key
        // listener.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        overlayView = View.inflate(context, R.layout.activity_permission_guide, null);
        // Without this, requestFocus fails in touch mode and the back key never reaches the key
        // listener.
        overlayView.setFocusableInTouchMode(true);
        TextView guideTV = overlayView.findViewById(R.id.guideTV);
        guideTV.setText(guide);
        usageAnimation = overlayView.findViewById(R.id.usageIV);
        // The Runnable reads the static field when it runs 600 ms later, not the view it was
        // posted on.
        usageAnimation.postDelayed(new Runnable() {
            @Override
            public void run() {
                usageAnimation.playAnimation();
            }
        }, 600);
        AnimationUtils.animateIn(guideTV, 600);
        overlayView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissOverlay();
                }
                // Returning false leaves the event unconsumed. Back arrives as both a down and an
                // up event, so dismissOverlay can run twice.
                return false;
            }
        });
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismissOverlay();
                // Any touch, including the first ACTION_DOWN, removes the overlay and consumes the
                // event.
                return true;
            }
        });
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        try {
            windowManager.addView(overlayView, layoutParams);
            // From Android P a window in touch mode gives no view focus by itself.
            overlayView.requestFocus();
        } catch (Exception e) {
            // overlayView and windowManager stay set even though the view was never added.
            homeKeyWatcher.stop();
            showGuideActivity(context);
        }
    }

    public static void showGuideActivity(final Context context) {
        // Posting to the main looper makes the launch run on the UI thread from any caller, 1000
        // ms after this call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionGuideActivity.class);
                // Needed because the context passed from showOverlay is the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }, 1000);
    }

    public static void dismissOverlay() {
        // The animation is cancelled before the view is removed.
        if (windowManager != null && overlayView != null) {
            try {
                usageAnimation.cancelAnimation();
                windowManager.removeView(overlayView);
            } catch (Exception e) {

            }
        }
        // The watcher is stopped even when no view was ever added.
        if (homeKeyWatcher != null) {
            homeKeyWatcher.stop();
        }
    }
}
