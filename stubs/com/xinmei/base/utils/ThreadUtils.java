// Stand-in for the xinmei base library's ThreadUtils: one background worker thread and its handler.
package com.xinmei.base.utils;

import android.os.Handler;
import android.os.HandlerThread;

public final class ThreadUtils {
    private static Handler handler;

    private ThreadUtils() {
    }

    public static synchronized void init() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("worker");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public static synchronized Handler getHandler() {
        init();
        return handler;
    }
}
