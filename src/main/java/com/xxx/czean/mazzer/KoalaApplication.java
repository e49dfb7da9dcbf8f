/*
 * Sets up crash reporting, analytics, attribution tracking, ads and first-start preferences, but
 * only in the app's main process. onCreate skips LeakCanary's analyzer process entirely. It then
 * compares the current process name with the package name before storing the singleton and calling
 * init, so getInstance stays null in other processes. init is guarded by the initialized flag and
 * runs its steps in a fixed order, with Firebase started before anything that sets user
 * properties. Attribution updates come back through the tracker listener, which rewrites the
 * channel property and, on the first update with no stored install time, records that time and
 * logs the first-open events.
 */
package com.xxx.czean.mazzer;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.koala.analytics.module.AnalyticsEvent;
import com.koala.analytics.module.AnalyticsManager;
import com.matrix.linker.Linker;
import com.squareup.leakcanary.LeakCanary;
import com.xinmei.base.utils.ThreadUtils;
import com.xxx.czean.mazzer.config.remote.ScreenConfigManager;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AdManager;

import io.fabric.sdk.android.Fabric;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KoalaApplication extends MultiDexApplication {

    /**
     * Assigned only in onCreate when running in the main process, so it stays null in any other
     * process.
     */
    private static KoalaApplication instance;

    private FirebaseAnalytics analytics;

    /**
     * Turns later init calls into no-ops once a full run has finished.
     */
    private boolean initialized;
    /**
     * Cache for getFirstStartTime; 0 means the preference has not been read yet.
     */
    private long firstStartTime = 0L;

    /**
     * Set to true again by MainActivity each time it starts the monitor service.
     */
    public boolean lockerEnabled = true;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LeakCanary runs its heap analysis in a separate process of this app; that process
        // returns here without any of the app setup.
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            LeakCanary.install(this);
        } else {
            return;
        }

        // getProcessName returns null when the pid is not in the running list, which makes the
        // equals check false and skips init.
        String processName = getProcessName(this, android.os.Process.myPid());
        if (getPackageName().equals(processName)) {
            instance = this;
            init();
        }
    }

    public void init() {

        if (!initialized) {
            // Firebase has to be ready before setAnalyticsUserProperties and the tracker listener
            // reach getAnalytics.
            FirebaseApp.initializeApp(this);
            Fabric.with(this, new Crashlytics());

            configureTracker();
            setAnalyticsUserProperties();
            checkVersionChange();

            ScreenConfigManager.init(this);
            initModules();
            initLog();
            initNetwork();
            initStorage();
            initAnalytics();
            initBilling();
            initAds();
            Linker.init(this);
            recordFirstStart();
            ThreadUtils.init();
            // Set last, so an exception from any step above leaves it false and a later init call
            // retries the whole sequence.
            initialized = true;
        }
    }

    public static KoalaApplication getInstance() {
        return instance;
    }

    /**
     * 配置统计点击来源
     */
    private void configureTracker() {
        Tracker.configure(new Tracker.Configuration(getApplicationContext())
                .setAppGuid("YOUR_KOCHAVA_APP_GUID")
                .setLogLevel(3)
                .setAttributionUpdateListener(new AttributionUpdateListener() {
                    @Override
                    public void onAttributionUpdated(String attribution) {
                        Log.d("tracke", "str" + Tracker.getAttribution());
                        // The channel comes from the attribution campaign, so the property is
                        // rewritten on every attribution update.
                        setAnalyticsUserProperties();
                        String firstTime = SystemUtils.getStringPref(KoalaApplication.this, "", "user_first_install_time_key");
                        // The stored install time doubles as a once-only marker: only the first
                        // attribution update that finds it empty writes it and logs the first
                        // open.
                        if (TextUtils.isEmpty(firstTime)) {
                            //首次记录时间
                            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            Calendar calendar = Calendar.getInstance();
                            Date date = calendar.getTime();
                            SystemUtils.putStringPref(KoalaApplication.this, dateFormat.format(date), "user_first_install_time_key");
                            logFirstOpen();
                        }
                    }
                }));
    }

    public void initModules() {
    }

    private void initLog() {
    }

    private void initNetwork() {
    }

    private void initStorage() {
    }

    public void initAnalytics() {
    }

    public void initBilling() {
    }

    public void initAds() {
        // Preloads the ad that MainActivity.showInterstitialAd shows if it is ready by the time
        // the home screen opens.
        AdManager.getInstance().loadNativeInterstitial("native_interstitial_open_self_oid", null);
    }

    /**
     * Stores the current time in milliseconds under FIRST_START_TIME_KEY only while the stored
     * value is still 0, so later starts keep the first one.
     */
    private void recordFirstStart() {
        long firstStart = SystemUtils.getLongPref(this, 0L, "FIRST_START_TIME_KEY");
        if (firstStart == 0L) {
            SystemUtils.putLongPref(this, System.currentTimeMillis(), "FIRST_START_TIME_KEY");
        }
    }

    /**
     * Reads the preference lazily and caches it; while the stored value is 0 the cache stays 0, so
     * each call reads the preference again.
     */
    public long getFirstStartTime() {
        if (firstStartTime == 0L) {
            firstStartTime = SystemUtils.getLongPref(this, 0L, "FIRST_START_TIME_KEY");
        }
        return firstStartTime;
    }

    /**
     * 设置用户属性
     * 渠道和商店
     */
    private void setAnalyticsUserProperties() {
        // Called from init and again from the attribution listener, so both properties are
        // rewritten after each attribution update.
        getAnalytics().setUserProperty("channel", SystemUtils.getAttributionCampaign());
        getAnalytics().setUserProperty("store", "gp");
    }

    /**
     * 统计版本升级
     */
    private void checkVersionChange() {
        String prevVersion = SystemUtils.getStringPref(this, "", "app_version_name");
        // Only a stored previous version lets this run; a first start only stores the version. The
        // event name carries the old version and the value carries "old_new", for example
        // "gp_version_1.2" with "1.2_1.3".
        if (!"gp".equals("gp") || !TextUtils.isEmpty(prevVersion)) {
            String currentVersion = SystemUtils.getAppVersionName(this);
            // Equal versions log nothing, so at most one event is logged per version change.
            if (TextUtils.isEmpty(prevVersion) || !currentVersion.equals(prevVersion)) {
                if (TextUtils.isEmpty(prevVersion)) {
                    prevVersion = currentVersion;
                }
                AnalyticsUtils.logEvent("gp_version_" + prevVersion, prevVersion + "_" + currentVersion, null);
                SystemUtils.putStringPref(this, currentVersion, "app_version_name");
            }
        } else {
            SystemUtils.putStringPref(this, SystemUtils.getAppVersionName(this), "app_version_name");
        }
    }


    private void logFirstOpen() {
        // Runs on the ThreadUtils handler rather than in the listener; any exception while listing
        // packages or logging is swallowed.
        ThreadUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> packageNames = SystemUtils.getInstalledPackageNames(KoalaApplication.this);
                    String status = "x";
                    // "com.android.vending" is the Google Play Store package; its presence picks
                    // "gp", otherwise "x", and install_gp mirrors this as "1" or "0".
                    if (packageNames.contains("com.android.vending")) {
                        status = "gp";
                    }
                    AnalyticsUtils.logEvent("CATEGORY_FIRST_OPEN_" + SystemUtils.getAppVersionName(KoalaApplication.this), status, null);
                    Map<String, String> logParams = new HashMap<>();
                    String logValue = "gp".equals(status) ? "1" : "0";
                    logParams.put("install_gp", logValue);

                    AnalyticsManager.logEvent(new AnalyticsEvent.Builder()
                            .setEventName("product_adopen")
                            .setParams(logParams)
                            .build());

                } catch (Exception e) {
                    //ignore
                }
            }
        });
    }

    /**
     * Synchronized lazy creation, so concurrent first calls all get the same FirebaseAnalytics
     * reference.
     */
    public synchronized FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        return analytics;
    }

    /**
     * Scans the running processes for the matching pid, and returns null when that list is null or
     * has no match.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager
                .getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcesses) {
                if (procInfo.pid == pid) {
                    return procInfo.processName;
                }
            }
        }
        return null;
    }
}
