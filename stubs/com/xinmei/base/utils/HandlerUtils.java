// Stand-in for the xinmei base library's HandlerUtils: the main-thread handler and the worker one.
package com.xinmei.base.utils;

import android.os.Handler;
import android.os.Looper;

public final class HandlerUtils {
    private HandlerUtils() {
    }

    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public static Handler getBackgroundHandler() {
        return ThreadUtils.getHandler();
    }
}
