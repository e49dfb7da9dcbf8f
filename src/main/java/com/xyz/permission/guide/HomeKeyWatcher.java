/*
 * start registers the receiver for ACTION_CLOSE_SYSTEM_DIALOGS on the given context, and stop
 * unregisters it. The registered flag makes both calls repeatable, so stop without start does
 * nothing. The receiver maps the "reason" extra to a listener call. The listener can be replaced
 * or cleared at any time, and a null listener drops events.
 */
package com.xyz.permission.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the Home and Recents keys, which the system announces by closing system dialogs.
 */
public class HomeKeyWatcher {

    public interface OnHomeKeyListener {
        void onHomePressed();

        void onRecentsPressed();
    }

    /**
     * The receiver is registered on this context, so stop should run before the context goes away,
     * or the receiver leaks.
     */
    private final Context context;
    private OnHomeKeyListener listener;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a reason, or with any other reason value, are ignored.
            String reason = intent.getStringExtra("reason");
            if (listener == null || reason == null) {
                return;
            }
            if ("homekey".equals(reason)) {
                listener.onHomePressed();
            } else if ("recentapps".equals(reason)) {
                listener.onRecentsPressed();
            }
        }
    };

    public HomeKeyWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomeKeyListener(OnHomeKeyListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            registered = true;
        }
    }

    public void stop() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
