/*
 * Tints an activity's status bar on Android 5.0 and later, first darkening the requested color
 * toward black by an alpha amount; the two-argument overload uses a fixed darkening of 25.
 */
package com.xxx.czean.mazzer.device;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class StatusBarUtil {
    /**
     * 着色状态栏
     */
    public static void setStatusBarColor(Activity activity, int statusColor) {
        setStatusBarColor(activity, statusColor, 25);
    }

    /**
     * 设置状态栏颜色（5.0以上系统有效）
     */
    public static void setStatusBarColor(Activity activity, int statusColor, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // A translucent status bar flag would keep the color set below from showing, so it is
            // cleared after system bar backgrounds are enabled.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(blendColor(statusColor, alpha));
        }

    }

    /**
     * 按透明度将颜色与黑色混合
     */
    private static int blendColor(int color, int alpha) {
        if (alpha != 0) {
            // For example, alpha 25 gives a ≈ 0.902, so a red channel of 200 becomes (int)(180.4 +
            // 0.5) = 180; the result is always opaque because the input color's own alpha byte is
            // dropped.
            float a = 1 - alpha / 255f;
            int red = color >> 16 & 0xff;
            int green = color >> 8 & 0xff;
            int blue = color & 0xff;
            red = (int) (red * a + 0.5);
            green = (int) (green * a + 0.5);
            blue = (int) (blue * a + 0.5);
            return 0xff << 24 | red << 16 | green << 8 | blue;
        }
        // With alpha 0 the color is returned unchanged, including its own alpha byte.
        return color;
    }
}
