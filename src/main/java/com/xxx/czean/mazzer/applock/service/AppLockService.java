/*
 * Polls every POLL_MS on the main looper while the "app_lock_state" preference is true. Each poll
 * reads the usage events since the previous poll, keeps the last MOVE_TO_FOREGROUND package, and
 * acts only when it differs from the previous foreground package. AppLockActivity is started over
 * a locked package that is neither this app nor the manager's unlocked package, and it carries the
 * package and a page type from choosePageType.
 */
package com.xxx.czean.mazzer.applock.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.applock.AppLockManager;
import com.xxx.czean.mazzer.applock.ui.AppLockActivity;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AdManager;

/**
 * Watches which app comes to the foreground (usage events) and opens the lock screen over a locked
 * package that is not the one unlocked since the last screen off. Stops itself once app lock is off.
 */
public class AppLockService extends Service {
    private static final String CHANNEL_ID = "app_lock";
    private static final int NOTIFICATION_ID = 3101;
    /**
     * Half a second between polls; each poll queries only the time window since the previous one.
     */
    private static final long POLL_MS = 500;
    /** A lock page (boost, clean, cool) is offered again once this long has passed since it was done. */
    static final long PAGE_INTERVAL_MS = 60 * 60 * 1000L;

    /**
     * A main-looper handler keeps every poll, and the fields it touches, on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastQueryTime;
    /**
     * Null at start, so the first foreground event seen always counts as a change.
     */
    private String foregroundPackage;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Checked on every poll, so turning app lock off stops the service within one
            // interval.
            if (!SystemUtils.getBooleanPref(getApplicationContext(), false, "app_lock_state")) {
                stopSelf();
                return;
            }
            checkForeground();
            // The task reposts itself, and only removeCallbacks in onStartCommand or onDestroy
            // ends the chain.
            handler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O a started service has to go to the foreground, and the notification needs
        // an existing channel, so the channel is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_lock_service_channel), NotificationManager.IMPORTANCE_MIN));
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.app_lock_service_running))
                    .build());
        }
        // The first query starts ten seconds back, so an app opened just before the service
        // started is still seen.
        lastQueryTime = System.currentTimeMillis() - 10 * 1000;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first keeps a single poll chain when onStartCommand runs again; without it each
        // start would add another chain.
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // polling.
        return START_STICKY;
    }

    private void checkForeground() {
        // queryEvents exists only from API 21, so older devices never show the lock.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usm == null ? null : usm.queryEvents(lastQueryTime, now);
        // Advanced before the null check, so each window is queried only once even when no events
        // come back.
        lastQueryTime = now;
        if (events == null) {
            return;
        }
        String latest = null;
        // One Event object is reused and filled in place by every getNextEvent.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // Later events overwrite earlier ones, so latest ends as the last app moved to the
            // foreground; A then B in one window gives B.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                latest = event.getPackageName();
            }
        }
        // Only a change of foreground app opens the lock, so one visit locks once.
        if (latest == null || latest.equals(foregroundPackage)) {
            return;
        }
        // Updated on every change, locked or not, so leaving an app and coming back counts as a
        // new change.
        foregroundPackage = latest;
        AppLockManager manager = AppLockManager.getInstance();
        // This app's own package is skipped so the lock screen never locks itself, and the
        // unlocked package passes until it is changed.
        if (!latest.equals(getPackageName()) && !latest.equals(manager.getUnlockedPackage())
                && manager.isLocked(this, latest)) {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra("lock_package_name", latest);
            intent.putExtra("app_lock_guide_type", choosePageType(this));
            // Starting an activity from a service context requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * The page AppLockActivity shows: the boost, clean or cool page whose last completion is the
     * oldest and older than PAGE_INTERVAL_MS; else the native ad page when one is ready, else the
     * banner page, starting the ad's load for a later lock.
     */
    static int choosePageType(Context context) {
        // The threshold is now - PAGE_INTERVAL_MS + 1, so a page qualifies when done <= now -
        // PAGE_INTERVAL_MS, and each later key must be strictly older than the current pick;
        // types[i] pairs with keys[i]. Example: now 10,000,000 gives a threshold of 6,400,001;
        // with stored times 0, 5,000,000 and 9,000,000 the first key wins, and 1 is returned.
        long now = System.currentTimeMillis();
        int[] types = {1, 2, 3};
        String[] keys = {"app_lock_cooled_time", "app_lock_boosted_time", "app_lock_cleaned_time"};
        int type = 0;
        long oldest = now - PAGE_INTERVAL_MS + 1;
        for (int i = 0; i < types.length; i++) {
            // A key that was never written reads 0, so a page never done always qualifies, and a
            // tie keeps the earlier index.
            long done = SystemUtils.getLongPref(context, 0L, keys[i]);
            if (done < oldest) {
                oldest = done;
                type = types[i];
            }
        }
        if (type != 0) {
            return type;
        }
        // Returns 4 when the "applock_oid" native ad is cached. Otherwise a load starts with no
        // callback so a later lock can find the ad ready, and this lock gets 6.
        if (AdManager.getInstance().isAdReady("applock_oid")) {
            return 4;
        }
        AdManager.getInstance().loadNativeAd("applock_oid", null);
        return 6;
    }

    @Override
    public void onDestroy() {
        // Without this the runnable would keep posting itself after the service is gone.
        handler.removeCallbacks(pollTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only as a started service.
        return null;
    }
}
