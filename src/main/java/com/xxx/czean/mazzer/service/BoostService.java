/*
 * Runs a bound Android service that scans for running or recently used apps, gives each an
 * estimated memory size, and later kills the chosen ones while reporting how much memory came
 * free. A client binds, gets the service through LocalBinder, sets a BoostListener, calls
 * startScan, and can then pass the list from onScanFinished to startKill. Each job runs as an
 * AsyncTask on the shared thread-pool executor. Its pre, progress and post callbacks reach the
 * listener on the main thread. The scanning and killing flags reject a second start until the
 * running task's onPostExecute clears them, and the tasks keep their counters in the service's
 * fields.
 */
package com.xxx.czean.mazzer.service;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.bean.AppInfo;
import com.xxx.czean.mazzer.device.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BoostService extends Service {

    /**
     * Reset at the start of each scan and bumped once per reported app, so progress indexes start
     * at 0.
     */
    private int scannedCount;
    /**
     * Sum of the sizes of every app reported in the current scan, reset when a scan starts.
     */
    private long totalSize;
    private long releasedBytes;
    /**
     * Number of kills that raised available memory so far; progress gets the value before it is
     * incremented.
     */
    private long killedCount;
    private boolean scanning = false;
    private boolean killing = false;
    private ScanTask scanTask;
    private KillTask killTask;
    /**
     * May be null; every callback site checks it first, so a scan or kill can run with no
     * listener.
     */
    private BoostListener listener;
    private LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the worker; the loops in both tasks check isCancelled
        // between entries and return early.
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        if (killTask != null) {
            killTask.cancel(true);
        }
        scanTask = null;
        killTask = null;
    }

    /**
     * Calls made while a scan is running are ignored rather than queued.
     */
    public void startScan() {
        if (scanning == false) {
            scanning = true;
            scanTask = new ScanTask();
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The task keeps this list by reference and reads it on the worker thread.
     */
    public void startKill(List<AppInfo> apps) {
        if (killing == false) {
            killing = true;
            killTask = new KillTask(apps);
            killTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setListener(BoostListener listener) {
        this.listener = listener;
    }

    /**
     * Hands in-process clients the service object itself, so they call startScan and startKill
     * directly.
     */
    public class LocalBinder extends Binder {
        public BoostService getService() {
            return BoostService.this;
        }
    }

    public interface BoostListener {
        void onScanStart(Context context);

        void onScanFinished(Context context, List<AppInfo> apps);

        void onKillStart(Context context);

        void onKillFinished(Context context, long releasedSize);

        /**
         * index is zero-based, and total is the count for the branch taken; skipped entries such
         * as this app's own package can leave index ending below total minus one.
         */
        void onScanProgress(Context context, int index, int total, AppInfo appInfo);

        void onKillProgress(long releasedSize, long killedCount);
    }

    /*Scan Task*/
    private class ScanTask extends AsyncTask<Void, Object, List<AppInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onScanStart(BoostService.this);
            }
        }

        @Override
        protected List<AppInfo> doInBackground(Void... params) {
            scannedCount = 0;
            totalSize = 0;
            List<AppInfo> apps = new ArrayList<AppInfo>();
            try {
                // API 23 and below read the list from AndroidProcesses. Newer releases use usage
                // stats when access is granted, or else the launchable-app list.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
                    for (AndroidAppProcess entry : processes) {
                        if (isCancelled()) {
                            return null;
                        }
                        String pkg = entry.getPackageName();
                        if (pkg != null && !pkg.equals(getPackageName())) {
                            int priority = (int) entry.stat().priority();
                            long size = entry.statm().getResidentSetSize();
                            totalSize += size;
                            AppInfo appInfo = buildAppInfo(apps, pkg, priority, size);

                            // The total is the full process count, including entries skipped
                            // above.
                            publishProgress(scannedCount++, processes.size(), appInfo);
                        }
                    }
                } else {
                    if (hasUsageAccess()) {
                        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                        if (usageStatsManager != null) {
                            long now = System.currentTimeMillis();
                            // Only the last minute of usage is queried; an empty or null result
                            // ends the scan with null.
                            List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 60 * 1000, now);
                            if (usageStatsList == null || usageStatsList.isEmpty()) {
                                return null;
                            }
                            long usedMemory = SystemUtils.getUsedMemory(BoostService.this);
                            int total = usageStatsList.size();
                            // Each entry gets an even share of 60% of used memory plus 1% to 10%
                            // of the other 40%; with 1000 MB used and 20 entries that is 30 MB
                            // plus 4 to 40 MB.
                            long fixTotalSize = (long) ((float) usedMemory * 0.6 / total);
                            double randomSize = usedMemory * 0.4;
                            Random random = new Random();
                            for (int i = 0; i < usageStatsList.size(); i++) {
                                if (isCancelled()) {
                                    return null;
                                }
                                UsageStats usageStats = usageStatsList.get(i);
                                String pkg = usageStats.getPackageName();
                                if (pkg != null && !pkg.equals(getPackageName())) {
                                    // nextInt(10) + 1 gives 1 to 10, and dividing by 100f makes a
                                    // fraction from 0.01 to 0.10.
                                    long size = fixTotalSize + (long) (((random.nextInt(10) + 1) / 100f) * randomSize);
                                    AppInfo appInfo = buildAppInfo(apps, pkg, 0, size);
                                    totalSize += size;
                                    publishProgress(scannedCount++, usageStatsList.size(), appInfo);
                                }
                            }
                        }
                    } else {
                        // Without usage access the launchable apps are used, and at most six of
                        // them are reported when the list is longer than six.
                        List<AppInfo> appInfos = SystemUtils.getLaunchableApps(BoostService.this);
                        if (appInfos != null && !appInfos.isEmpty()) {
                            long usedMemory = SystemUtils.getUsedMemory(BoostService.this);
                            // The fixed 60% share is split six ways; with 1200 MB used each app
                            // gets 120 MB plus 4.8 to 48 MB.
                            long fixTotalSize = (long) ((float) usedMemory * 0.6 / 6);
                            double randomSize = usedMemory * 0.4;
                            Random random = new Random();
                            if (appInfos.size() > 6) {
                                for (AppInfo appInfo : appInfos) {
                                    if (appInfo.getPackageName() != null && !getPackageName().equals(appInfo.getPackageName())) {
                                        long size = fixTotalSize + (long) (((random.nextInt(10) + 1) / 100f) * randomSize);
                                        AppInfo tempApp = buildAppInfo(apps, appInfo.getPackageName(), 0, size);
                                        totalSize += size;
                                        // The total is the cap below.
                                        publishProgress(scannedCount++, 6, tempApp);
                                        // buildAppInfo has already appended the entry, so the
                                        // sixth added app is reported before the loop stops.
                                        if (apps.size() >= 6) {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Six or fewer apps are all reported, except this app's own
                                // package and entries with no package name.
                                for (AppInfo appInfo : appInfos) {
                                    if (appInfo.getPackageName() != null && !getPackageName().equals(appInfo.getPackageName())) {
                                        long size = fixTotalSize + (long) (((random.nextInt(10) + 1) / 100f) * randomSize);
                                        AppInfo tempApp = buildAppInfo(apps, appInfo.getPackageName(), 0, size);
                                        totalSize += size;
                                        publishProgress(scannedCount++, appInfos.size(), tempApp);
                                    }
                                }
                            }

                        } else {
                            // No launchable apps means the listener gets null instead of an empty
                            // list.
                            apps = null;
                        }
                    }
                }
            } catch (Exception e) {

            }
            // An exception from any source ends the scan and returns whatever apps were gathered
            // up to that point.
            return apps;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                // Value order matches every publishProgress call above: index, total, app.
                listener.onScanProgress(BoostService.this, (int) values[0], (int) values[1], (AppInfo) values[2]);
            }
        }

        @Override
        protected void onPostExecute(List<AppInfo> appInfos) {
            super.onPostExecute(appInfos);
            // The flag is cleared before the callback, so the listener can start a new scan from
            // onScanFinished.
            scanning = false;
            if (listener != null) {
                listener.onScanFinished(BoostService.this, appInfos);
            }
        }

        /**
         * Looks up label and icon and marks the app killable unless filter_app contains the
         * package as a substring or the name contains "launcher". Any lookup failure, including
         * OutOfMemoryError, gives "System process", the default icon and not killable. The result
         * is added to apps when that list is non-null and then returned.
         */
        private AppInfo buildAppInfo(List<AppInfo> apps, String pkg, int priority, long size) {
            String name;
            Drawable icon;
            boolean killable;
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                name = pm.getApplicationLabel(ai).toString();
                icon = pm.getApplicationIcon(pkg);
                String filterApps = getResources().getString(R.string.filter_app);
                // filterApps is one string, so contains is a substring test; a short package name
                // that appears inside a listed name is also filtered.
                if (pkg != null && !filterApps.contains(pkg) && !pkg.contains("launcher")) {
                    killable = true;
                } else {
                    killable = false;
                }
            } catch (Exception | OutOfMemoryError e) {
                name = "System process";
                icon = getResources().getDrawable(R.drawable.system_default_icon);
                killable = false;
            }
            AppInfo appInfo = new AppInfo(pkg, name, icon, 0, size, priority, killable);
            if (apps != null) {
                apps.add(appInfo);
            }
            return appInfo;
        }

        /**
         * Checks the usage-stats app op for this app's own uid; any exception counts as not
         * granted.
         */
        private boolean hasUsageAccess() {
            boolean granted = false;
            try {
                AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
            }
            return granted;
        }
    }

    /*Kill Task*/
    private class KillTask extends AsyncTask<Void, Long, Long> {
        /**
         * The list passed to startKill; only entries marked killable are acted on.
         */
        private List<AppInfo> apps;

        KillTask(List<AppInfo> apps) {
            this.apps = apps;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onKillStart(BoostService.this);
            }
        }

        @Override
        protected Long doInBackground(Void... params) {
            releasedBytes = 0;
            killedCount = 0;
            // An empty or null list finishes at once, reporting the low-memory threshold as the
            // released size.
            if (apps == null || apps.size() == 0) {
                return SystemUtils.getLowMemoryThreshold(BoostService.this);
            }
            // Every later delta is measured from this single baseline, so progress values are
            // running totals and not per-app figures.
            long availableBefore = SystemUtils.getAvailableMemory(BoostService.this);
            for (AppInfo app : apps) {
                try {
                    if (isCancelled()) {
                        return 0L;
                    }
                    if (app.isKillable()) {
                        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        activityManager.killBackgroundProcesses(app.getPackageName());
                        // Example: 500 MB free before, 520 MB after the first kill gives 20, and
                        // 535 MB after the second gives 35.
                        long delta = SystemUtils.getAvailableMemory(BoostService.this) - availableBefore;
                        if (delta > 0) {
                            // Kills that free no measurable memory send no progress and do not
                            // raise killedCount.
                            publishProgress(delta, killedCount++);
                        }
                    }
                } catch (Exception e) {

                }
            }
            // Measured again after the loop; a zero or negative gain is replaced by the low-memory
            // threshold, so the listener gets a positive figure whenever that threshold is
            // positive.
            long released = SystemUtils.getAvailableMemory(BoostService.this) - availableBefore;
            if (released <= 0) {
                released = SystemUtils.getLowMemoryThreshold(BoostService.this);
            }
            return released;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                // values[0] is the running memory gain since the baseline and values[1] is the
                // kill count before its increment.
                listener.onKillProgress(values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(Long released) {
            super.onPostExecute(released);
            // Cleared before notifying, so onKillFinished may start another kill.
            killing = false;
            if (listener != null) {
                listener.onKillFinished(BoostService.this, released);
            }
        }

    }
}
