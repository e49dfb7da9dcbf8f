/*
 * onCreate registers the receiver on the application context and schedules checkTask, which
 * repeats on the main looper until onDestroy. onStartCommand makes the service foreground on O and
 * up with the resident notification and asks the system to recreate it with START_STICKY. Each run
 * of checkTask refreshes the resident notification and then calls checkAndOffer. checkAndOffer
 * gives up when the locker is off, another overlay is up or an auto clean is running, or when the
 * stored offer time is too recent. It stores the time only when an overlay was actually added.
 */
package com.xxx.czean.mazzer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.xxx.czean.mazzer.KoalaApplication;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AutoCleanManager;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xxx.czean.mazzer.manager.GuideWindowManager;
import com.xxx.czean.mazzer.manager.NotificationHelper;
import com.xxx.czean.mazzer.manager.OverlayManager;
import com.xxx.czean.mazzer.receiver.UserPresentReceiver;
import com.xxx.czean.mazzer.view.GuideWindow;

/**
 * Runs while the screen is on (foreground on O and up). It registers UserPresentReceiver for the
 * broadcasts that only reach runtime receivers, and checks memory and temperature every
 * CHECK_INTERVAL_MS to offer the boost or the cooler guide overlay.
 */
public class MobileInfoObserveService extends Service {

    /**
     * The first check runs one interval after onCreate, not at once.
     */
    static final long CHECK_INTERVAL_MS = 60 * 1000L;
    /** At most one guide per this time. */
    static final long OFFER_INTERVAL_MS = 30 * 60 * 1000L;
    /** Above this used-memory percent the home screen turns red; the boost guide is offered. */
    public static final int HIGH_MEMORY_PERCENT = 70;
    /**
     * Compared with ">=", so exactly 40 degrees counts as hot.
     */
    static final float HOT_CELSIUS = 40f;
    /**
     * Pref key holding the wall-clock millis of the last shown overlay; it outlives service
     * restarts.
     */
    static final String KEY_GUIDE_OFFERED = "guide_offered_time";

    /**
     * Registered once per process on the application context, so it stays when SCREEN_OFF stops
     * this service and can restart it on USER_PRESENT.
     */
    private static UserPresentReceiver userPresentReceiver;
    /**
     * Compared by identity with the context passed in; the same object skips a second
     * registration.
     */
    private static Context registeredContext;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // Keeps the memory figure of the resident notification current.
            NotificationHelper.getInstance().showResidentNotification(getApplicationContext(), true);
            checkAndOffer();
            // Rescheduled after the work, so the interval runs from the end of each check.
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerUserPresentReceiver(getApplicationContext());
        handler.postDelayed(checkTask, CHECK_INTERVAL_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started through startForegroundService must call startForeground promptly
            // on O and up; the id matches the resident notification, so that notification serves
            // as the foreground notification.
            startForeground(NotificationHelper.RESIDENT_ID,
                    NotificationHelper.getInstance().buildResidentNotification(this));
        }
        // On recreation the intent may be null; this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the repeating check; the static receiver stays registered.
        handler.removeCallbacks(checkTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered.
        return null;
    }

    static synchronized void registerUserPresentReceiver(Context appContext) {
        if (userPresentReceiver != null && registeredContext == appContext) {
            return;
        }
        // SCREEN_OFF is only delivered to receivers registered at runtime, so it is always in the
        // filter.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Below O the manifest receiver gets USER_PRESENT; from O on only a runtime one does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            filter.addAction(Intent.ACTION_USER_PRESENT);
        }
        userPresentReceiver = new UserPresentReceiver();
        appContext.registerReceiver(userPresentReceiver, filter);
        registeredContext = appContext;
    }

    /**
     * Offers the boost guide when memory use is high and no boost ran recently, else the cooler
     * guide when the battery is hot and no cool-down ran recently; one guide per OFFER_INTERVAL_MS.
     */
    void checkAndOffer() {
        Context context = getApplicationContext();
        KoalaApplication app = KoalaApplication.getInstance();
        // A null application instance counts as the locker being enabled; no guide is offered on
        // top of another overlay or during an auto clean.
        if ((app != null && !app.lockerEnabled) || GuideWindowManager.isShowing()
                || OverlayManager.isShowing() || AutoCleanManager.isStarted()) {
            return;
        }
        // With no stored time, the default 0 makes elapsed huge, so the first check may offer. A
        // negative elapsed, from a clock moved back, also passes. Example: offered at 10:00,
        // checked at 10:20, elapsed is 20 min, which is below 30, so nothing is offered.
        long elapsed = System.currentTimeMillis() - SystemUtils.getLongPref(context, 0L, KEY_GUIDE_OFFERED);
        if (elapsed >= 0 && elapsed < OFFER_INTERVAL_MS) {
            return;
        }
        boolean shown = false;
        // Boost is tried first; for example, 75 % memory with no recent boost shows type 1, while
        // high memory with a recent boost falls through to the temperature check.
        if (CleanPolicy.getBoostPercent(context) > HIGH_MEMORY_PERCENT && !CleanPolicy.isRecentlyBoosted(context)) {
            shown = GuideWindowManager.showOverlay(context, 1, GuideWindow.TYPE_BOOSTER);
        } else if (CleanPolicy.getTemperature(context) >= HOT_CELSIUS && !CleanPolicy.isRecentlyCooled(context)) {
            shown = GuideWindowManager.showOverlay(context, 0, GuideWindow.TYPE_COOLER);
        }
        // When showOverlay fails, for example without the overlay permission, no time is stored
        // and the next check tries again.
        if (shown) {
            SystemUtils.putLongPref(context, System.currentTimeMillis(), KEY_GUIDE_OFFERED);
        }
    }
}
