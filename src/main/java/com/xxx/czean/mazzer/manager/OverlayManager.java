/*
 * Shows a single AutoCleanView as a system overlay above other apps and removes it again, keeping
 * the view and WindowManager in static fields. isShowing is true while overlayView is set, so show
 * does nothing until hide has cleared both fields.
 */
package com.xxx.czean.mazzer.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.xxx.czean.mazzer.device.DisplayUtil;
import com.xxx.czean.mazzer.view.AutoCleanView;

public class OverlayManager {
    private static WindowManager windowManager = null;
    private static AutoCleanView overlayView = null;

    /**
     * 获取悬浮窗是否显示
     */
    public static boolean isShowing() {
        return overlayView != null;
    }

    /**
     * 显示悬浮窗口
     */
    public static void show(Context context, int cleanMode) {
        if (context == null || isShowing()) {
            return;
        }

        int viewWidth = DisplayUtil.getScreenWidth(context);
        int viewHeight = DisplayUtil.getScreenHeight(context);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.x = 0;
        params.y = 0;

        // 设置类型
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The overlay never takes focus, so key input stays with whatever app is underneath.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL // 非模态，不抢焦点
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = viewWidth;
        // The overlay is shortened by the status bar, for example 1920 − 63 = 1857 px; when that
        // height lookup fails it is 0 and the overlay takes the full screen height.
        params.height = viewHeight - getStatusBarHeight(context);

        WindowManager windowManager = getWindowManager(context);
        // overlayView is set before addView and cleared again if adding fails, so a later show()
        // can try again.
        overlayView = new AutoCleanView(context, cleanMode);
        try {
            // Only a view not yet attached to a window is added.
            if (overlayView.getWindowToken() == null) {
                windowManager.addView(overlayView, params);
            }
        } catch (Exception ignore) {
            overlayView = null;
        }
    }

    /**
     * 隐藏悬浮窗口
     */
    public static void hide(Context context) {
        if (context == null || !isShowing()) {
            return;
        }
        try {
            // Removal errors are ignored and both fields are cleared regardless, so a later show
            // can create a new view.
            getWindowManager(context).removeView(overlayView);
        } catch (Exception ignore) {

        }
        overlayView = null;
        windowManager = null;
    }

    /**
     * Cached from the first context passed in until hide resets it.
     */
    private static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    private static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Resources resource = context.getResources();
            // Reads the platform's status_bar_height dimension; any failure leaves the height at
            // 0.
            statusBarHeight = resource.getDimensionPixelSize(
                    resource.getIdentifier("status_bar_height", "dimen", "android"));
        } catch (Exception ignore) {
        }
        return statusBarHeight;
    }

}
