/*
 * Static helpers for a device-utility app. They read memory figures from ActivityManager or
 * /proc/meminfo, read battery temperature from the sticky battery broadcast, and keep simple
 * values in one private SharedPreferences file. They also query installed and launchable packages,
 * find the foreground package through UsageStatsManager or the running-process list, and build
 * intents for shortcuts, email, URLs and notifications. Total memory and the version name are
 * cached in static fields, so the first successful lookup is reused for the life of the process.
 * isHomeScreenForeground combines the foreground-package helpers with getHomeLauncherPackages, and
 * getAppIcons relies on getTopUserPackages, which relies on getInstalledPackageInfos.
 */
package com.xxx.czean.mazzer.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.kochava.base.Tracker;
import com.xxx.czean.mazzer.BoostActivity;
import com.xxx.czean.mazzer.CleanerActivity;
import com.xxx.czean.mazzer.CoolerActivity;
import com.xxx.czean.mazzer.FirstSplashActivity;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.SplashActivity;
import com.xxx.czean.mazzer.applock.AppLockManager;
import com.xxx.czean.mazzer.applock.ui.GuideDialogFragment;
import com.xxx.czean.mazzer.bean.AppInfo;
import com.xxx.czean.mazzer.manager.NotificationHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * This class is to provide assistant methods to measure the memory information
 * of this Android system.
 *
 * 包含 内存使用情况、读取/proc/meminfo获取总内存、获取图标、颜色渐变算法
 */
public class SystemUtils {

    private static String cachedApkPath = null;
    private static String cachedBoosterPath = null;
    private static String cachedEnckey = null;
    /**
     * Filled by the first successful getAppVersionName call; a failed lookup leaves it null so the
     * next call retries.
     */
    private static String versionNameCache = null;

    private static String cachedState = null;
    /**
     * Zero means "not yet known": getTotalMemory only returns the cache when it is positive, so a
     * lookup that yields 0 is tried again on the next call.
     */
    private static long totalMemCache = 0;

    /**
     * Returns total RAM in bytes, or 0 if the lookup throws; older releases parse /proc/meminfo
     * and newer ones use ActivityManager.MemoryInfo.totalMem.
     */
    public static long getTotalMemory(Context context) {

        if (totalMemCache > 0) {
            return totalMemCache;
        }

        long totalMemory = 0;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                totalMemCache = readMemInfoTotal(context);
            } else {

                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                totalMemCache = memInfo.totalMem;
            }

            return totalMemCache;
        } catch (Exception e) {
        }
        return totalMemory;
    }

    /**
     * 读取meminfo中MemTotal的方式获取Android系统总内存
     */
    private static long readMemInfoTotal(Context context) {
        // Parses the first line of /proc/meminfo, which the kernel writes as the MemTotal entry in
        // kB, and returns bytes; any read or parse failure returns 0.
        long totalMemory = 0;

        File memFile = new File("/proc/meminfo");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(memFile)))) {

            String firstLine = reader.readLine();
            StringBuilder sb = new StringBuilder();
            // Keeps only the ASCII digits '0'..'9'; for "MemTotal:  2048 kB" the builder holds
            // "2048", which becomes 2048 * 1024 = 2,097,152 bytes.
            for (char current : firstLine.toCharArray()) {
                if (current >= 0x30 && current <= 0x39) {
                    sb.append(current);
                }
            }

            totalMemory = Long.parseLong(sb.toString()) * 1024;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return totalMemory;
    }


    /**
     * Returns ActivityManager's available-memory figure in bytes, or 0 when it is not positive or
     * the query throws.
     */
    public static long getAvailableMemory(Context context) {

        long memory = 0;

        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);

            if (memInfo.availMem > 0) {
                memory = memInfo.availMem;
            }

            return memory;
        } catch (Exception e) {
        }
        return memory;
    }

    /**
     * With 4 GiB total and 1.5 GiB available this gives 2.5 GiB; both parts fall back to 0 on
     * failure, so the result can be wrong in either direction.
     */
    public static long getUsedMemory(Context context) {
        return getTotalMemory(context) - getAvailableMemory(context);
    }

    /**
     * Thirty percent of total RAM, truncated to a long: 4,000,000,000 bytes gives 1,200,000,000.
     */
    public static long getLowMemoryThreshold(Context context) {
        return (long) (getTotalMemory(context)*0.3);
    }

    public static float getBatteryTemperature(Context context) {

        // Returned unchanged whenever reading the battery intent throws.
        float celsius = 47.1f;
        try {
            // Registering a null receiver does not subscribe to anything; it just returns the last
            // sticky ACTION_BATTERY_CHANGED intent.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // The extra is in tenths of a degree Celsius, so 312 becomes 31.2; a missing extra
            // yields 0.0.
            celsius = temperature * 0.1f;
            return celsius;
        } catch (Exception e) {
        }
        return celsius;
    }

    /**
     * Asks the launcher, through the legacy install-shortcut broadcast, to add a home-screen icon
     * that opens SplashActivity as a MAIN/LAUNCHER entry.
     */
    public static void createShortcut(Context context) {

        Intent shortcutIntent = new Intent(context, SplashActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        Intent.ShortcutIconResource rsc = Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, rsc);
        // Asks the receiving launcher not to add a second icon if one with the same intent already
        // exists.
        addShortcutIntent.putExtra("duplicate", false);

        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        context.sendBroadcast(addShortcutIntent);
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds positive results half-up: 10dp at density 2.75
        // gives 27.5 + 0.5 = 28. Negative inputs are truncated toward zero instead.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    public static int spToPx(Context context, float sp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Same rounding as dpToPx, but uses scaledDensity so the user's font-size setting is
        // included.
        return (int) (sp * displayMetrics.scaledDensity + 0.5f);
    }


    public static String getAppVersionName(Context ctx)
    {
        if (versionNameCache == null) {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = null;
            try {
                pi = pm.getPackageInfo(ctx.getPackageName(), 0);
                versionNameCache = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The "1.0.0" fallback is returned but not cached, so a later call looks the package
            // up again.
            return versionNameCache == null ? "1.0.0" : versionNameCache;
        }
        return versionNameCache;
    }

    /**
     * All preference helpers below share one private preferences file named "OWLSPN". Writes use
     * apply(), so they are queued and written asynchronously, and any exception is swallowed.
     */
    public static void putBooleanPref(Context context, boolean value, String key) {
        try {
            SharedPreferences pref = context.getSharedPreferences(
                    "OWLSPN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Returns defaultValue when the key is missing, or when reading fails, for example a
     * ClassCastException because the key holds a different type.
     */
    public static boolean getBooleanPref(Context context, boolean defaultValue, String key) {
        boolean value = defaultValue;
        try {
            SharedPreferences pref = context.getSharedPreferences(
                    "OWLSPN", Context.MODE_PRIVATE);
            value = pref.getBoolean(key, defaultValue);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Stores the int under key in the shared preferences file; errors are ignored.
     */
    public static void putIntPref(Context context, int value, String key) {
        try {
            SharedPreferences pref = context.getSharedPreferences(
                    "OWLSPN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Reads an int under key, falling back to defaultValue when it is absent or when reading
     * throws.
     */
    public static int getIntPref(Context context, int defaultValue, String key) {
        int val = defaultValue;
        try {
            SharedPreferences pref = context.getSharedPreferences(
                    "OWLSPN", Context.MODE_PRIVATE);
            val = pref.getInt(key, defaultValue);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Stores the long under key; as with the other setters, the write is asynchronous and failures
     * are silent.
     */
    public static void putLongPref(Context context, long value, String key) {
        try {
            SharedPreferences pref = context.getSharedPreferences(
                    "OWLSPN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a long under key, returning defaultValue when it is absent or when reading throws.
     */
    public static long getLongPref(Context context, long defaultValue, String key) {
        long value = defaultValue;
        try {
            SharedPreferences pref = context.getSharedPreferences(
                    "OWLSPN", Context.MODE_PRIVATE);
            value = pref.getLong(key, defaultValue);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Stores the string under key; passing null as value removes the entry through the editor.
     */
    public static void putStringPref(Context context, String value, String key) {
        try {
            SharedPreferences pref = context.getSharedPreferences(
                    "OWLSPN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a string under key, returning defaultValue when it is absent or when reading throws.
     */
    public static String getStringPref(Context context, String defaultValue, String key) {
        String val = defaultValue;
        try {
            SharedPreferences pref = context.getSharedPreferences(
                    "OWLSPN", Context.MODE_PRIVATE);
            val = pref.getString(key, defaultValue);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Stores the string set under key in the shared preferences file; failures are ignored.
     */
    public static void putStringSetPref(Context context, Set<String> value, String key) {
        try {
            SharedPreferences pref = context.getSharedPreferences(
                    "OWLSPN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putStringSet(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * The set returned by SharedPreferences must not be modified by the caller; copy it before
     * changing it.
     */
    public static Set<String> getStringSetPref(Context context, Set<String> defaultValue, String key) {
        Set<String> val = defaultValue;
        try {
            SharedPreferences pref = context.getSharedPreferences(
                    "OWLSPN", Context.MODE_PRIVATE);
            val = pref.getStringSet(key, defaultValue);
        } catch (Exception e) {
        }
        return val;
    }

    //region #####颜色渐变算法

    /***
     * 算法原理：在start -> end 颜色之间按ratio插值（RGB分量在gamma 2.2线性空间中插值）
     * @param ratio 百分比
     * @param start 初始颜色
     * @param end 结束颜色
     */
    public static int blendColors(float ratio, int start, int end) {
        //找出对应颜色的alpha
        float a = (start >> 24 & 255) / 255.0F;
        // Red, green and blue are turned into linear-light values by raising the 0..1 component to
        // 2.2; alpha stays linear.
        float r = (float) Math.pow((start >> 16 & 255) / 255.0F, 2.2D);
        float g = (float) Math.pow((start >> 8 & 255) / 255.0F, 2.2D);
        float b = (float) Math.pow((start & 255) / 255.0F, 2.2D);
        float a1 = (end >> 24 & 255) / 255.0F;
        float r1 = (float) Math.pow((end >> 16 & 255) / 255.0F, 2.2D);
        float g1 = (float) Math.pow((end >> 8 & 255) / 255.0F, 2.2D);
        float b1 = (float) Math.pow((end & 255) / 255.0F, 2.2D);
        // Plain linear interpolation: ratio 0 keeps start, ratio 1 reaches end, and values outside
        // 0..1 extrapolate.
        a = a + ratio * (a1 - a);
        r = r + ratio * (r1 - r);
        g = g + ratio * (g1 - g);
        b = b + ratio * (b1 - b);
        // Re-encodes each channel with the exponent 1/2.2. Blending opaque black into opaque white
        // at ratio 0.5 gives linear 0.5, then 0.5^(1/2.2) ≈ 0.7297, and 0.7297 * 255 rounds to
        // 186. The result is 0xFFBABABA rather than the 0xFF808080 a plain sRGB blend would give.
        return Math.round(a * 255.0F) << 24 | Math.round((float) Math.pow(r, 0.45454545454545453D) * 255.0F) << 16 | Math.round((float) Math.pow(g, 0.45454545454545453D) * 255.0F) << 8 | Math.round((float) Math.pow(b, 0.45454545454545453D) * 255.0F);
    }

    //end region


    public static long getAppFirstInstallTime(Context context) {

        // Install time in milliseconds since the epoch, or 0 when context is null or the package
        // lookup fails.
        long firstSetupTime = 0;
        try {
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

                firstSetupTime = pi.firstInstallTime;
            }
        } catch (Exception e) {
        }

        return firstSetupTime;
    }


    /**
     * 判断包名是否是系统包名
     */
    public static boolean isSystemApp(Context context, String pkgName) {
        // Starts as true, so a package that cannot be looked up, for example because it is not
        // installed, is treated as a system app.
        boolean isSystemApp = true;
        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
            isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

        } catch (Exception e) {
        }

        return isSystemApp;
    }



    /**
     * Treats an empty or null foreground package as the home screen. Otherwise it is the home
     * screen only if that package is one of the packages answering the HOME intent.
     */
    public static boolean isHomeScreenForeground(Context context) {
        String packageName;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return false;
            }
            List<ActivityManager.RunningAppProcessInfo> processInfo =
                    activityManager.getRunningAppProcesses();
            // Before Lollipop the first running process is taken as the foreground one; its
            // process name is compared as a package name.
            packageName = processInfo.get(0).processName;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // On releases from Lollipop up to but not including N, the legacy helper's
            // process-list branch is the one that runs, because its UsageStats branch needs a
            // release newer than M.
            packageName = getRecentForegroundPackageLegacy(context);
        } else {
            packageName = getRecentForegroundPackage(context);
        }

        List<String> listLaunchers = getHomeLauncherPackages(context);
        if (TextUtils.isEmpty(packageName)) {
            return true;
        }

        if (listLaunchers == null || listLaunchers.size() <= 0) {
            return false;
        }

        return listLaunchers.contains(packageName);
    }

    /**
     * Returns the package whose UsageStats entry has the newest last-used time in the query
     * window, or null when there are no stats or the release is too old.
     */
    public static String getRecentForegroundPackage(Context ctx) {
        /**
         * 给定时间间隔内的最近应用
         */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);

            long time = System.currentTimeMillis();
            // We get usage stats for the last 10 seconds
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);
            // Sort the stats by the last time used
            if(stats != null) {
                SortedMap<Long,UsageStats> sortedStats = new TreeMap<Long,UsageStats>();
                for (UsageStats usageStats : stats) {
                    // The TreeMap is keyed by last-used time, so lastKey() is the most recent
                    // entry; when two packages share a timestamp, the one put later replaces the
                    // earlier one.
                    sortedStats.put(usageStats.getLastTimeUsed(),usageStats);
                }

                if (sortedStats != null && !sortedStats.isEmpty()) {
                    return sortedStats.get(sortedStats.lastKey()).getPackageName();
                }
            }
        }

        return null;

    }

    /**
     * Returns "" when nothing qualifies. On releases newer than M it uses a 5-second UsageStats
     * window; otherwise it scans the running foreground processes.
     */
    public static String getRecentForegroundPackageLegacy(Context ctx) {
        String topPackageName = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) ctx.getSystemService(Context
                    .USAGE_STATS_SERVICE);

            long time = System.currentTimeMillis();
            final int interval = 1000 * 5;
            // We get usage stats for the last several seconds
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - interval,
                    time);
            // Sort the stats by the last time used
            if(stats != null) {
                SortedMap<Long,UsageStats> sortedStats = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    sortedStats.put(usageStats.getLastTimeUsed(),usageStats);
                }

                if (sortedStats != null && !sortedStats.isEmpty()) {
                    return sortedStats.get(sortedStats.lastKey()).getPackageName();
                }
            }
        } else {

            List<AndroidAppProcess> topProcesses = AndroidProcesses.getRunningForegroundApps(ctx);
            try {

                // Keeps overwriting the result, so the last non-system foreground process in the
                // list wins; a package that cannot be found ends the scan with whatever was found
                // so far.
                for (AndroidAppProcess topProcess : topProcesses) {
                    PackageManager packageManager = ctx.getPackageManager();
                    int flags = packageManager.getApplicationInfo(topProcess.getPackageName(), 0).flags;
                    if ((ApplicationInfo.FLAG_SYSTEM & flags) == 0) {
                        topPackageName = topProcess.getPackageName();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return topPackageName;
    }

    public static String getCountryCode(Context context) {
        // The default locale's country is the fallback; a non-empty SIM country ISO code replaces
        // it.
        String countryCode = Locale.getDefault().getCountry();
        try {
            if (context != null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String simCtyCode = tm.getSimCountryIso();
                    if (simCtyCode != null && !simCtyCode.isEmpty()) {
                        countryCode = simCtyCode;
                    }
                }
            }
        } catch (Exception e) {
            // ignore this.
        }

        return countryCode;
    }

    /**
     * Lists one entry per package that has a launcher activity, excluding this app and
     * com.android.settings. Packages preferred by AppLockManager come before the rest.
     */
    public static List<AppInfo> getLaunchableApps(Context context) {
        List<AppInfo> ret = new ArrayList<>();

        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

            // Apps preferred by the app lock manager are listed first
            List<AppInfo> userApps = new ArrayList<>();
            List<AppInfo> sysApps = new ArrayList<>();

            // Results are added to ret only after the loop, so an exception part-way through
            // returns an empty list rather than a partial one.
            for (ResolveInfo info : pkgAppsList) {
                String pkg = info.activityInfo.packageName;

                if (TextUtils.isEmpty(pkg)) {
                    continue;
                } else if (context.getPackageName().equals(pkg)) {
                    continue;
                } else if ("com.android.settings".equals(pkg)) {
                    continue;
                }

                // A package can expose several launcher activities; this linear check over both
                // lists keeps only its first entry.
                if (containsPackage(userApps, pkg) || containsPackage(sysApps, pkg)) {
                    continue;
                }

                // The label comes from the application, not from the activity, so all launcher
                // activities of one package would share a name.
                String name = pm.getApplicationLabel(pm.getApplicationInfo(
                        pkg, PackageManager.GET_UNINSTALLED_PACKAGES)).toString();

                Drawable icon = null;
                try {
                    icon = pm.getApplicationIcon(pkg);
                } catch (PackageManager.NameNotFoundException | OutOfMemoryError e) {
                    // The platform's default app icon stands in when the icon is missing or too
                    // large to load.
                    icon = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
                }

                AppInfo app = new AppInfo(pkg, name, icon, 0, 0, 0, true);
                if (AppLockManager.getInstance().isPreferred(pkg)) {
                    userApps.add(app);
                } else {
                    sysApps.add(app);
                }
            }

            ret.addAll(userApps);
            ret.addAll(sysApps);
        } catch (Exception e) {

        }

        return ret;
    }

    private static boolean containsPackage(List<AppInfo> appInfos, String pkgName) {
        for (AppInfo app : appInfos) {
            if (pkgName.equals(app.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    /***
     * 从应用列表页获取所有用户app
     */
    public static List<AppInfo> getFilteredLaunchableApps(Context context) {
        // Unlike getLaunchableApps, entries are added as they are built, so an exception returns
        // the apps gathered so far. Packages with several launcher activities appear once per
        // activity, each with its own activity label.
        List<AppInfo> ret = new ArrayList<>();

        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> lst = pm.queryIntentActivities(mainIntent, 0);
            for (ResolveInfo resInfo : lst) {
                /* skip system apps, packages from google or android itself,
                 * and this app itself.
                 */
                if (TextUtils.isEmpty(resInfo.activityInfo.packageName)) continue;
                // Excludes system apps (including packages isSystemApp cannot look up), any
                // package name containing "google" or "android", and this app.
                if (isSystemApp(context, resInfo.activityInfo.packageName)
                        || resInfo.activityInfo.packageName.contains("google")
                        || resInfo.activityInfo.packageName.contains("android")
                        || resInfo.activityInfo.packageName.equals(context.getPackageName())) {
                    continue;
                }

                String name = resInfo.loadLabel(pm).toString();
                Drawable icon = null;
                try {
                    icon = pm.getApplicationIcon(resInfo.activityInfo.packageName);
                } catch (PackageManager.NameNotFoundException | OutOfMemoryError e) {
                    icon = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
                }

                AppInfo app = new AppInfo(resInfo.activityInfo.packageName, name, icon, 0, 0, 0, true);
                ret.add(app);
            }

        } catch (Exception e) {

        }

        return ret;
    }


    /**
     * Returns null, not an empty list, when the package manager query fails; callers must check
     * for null.
     */
    public static List<String> getInstalledPackageNames(Context context) {
        List<String> installedPackages = null;
        try {
            final PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            installedPackages = new ArrayList<>();

            for (ApplicationInfo packageInfo : packages) {
                if (TextUtils.isEmpty(packageInfo.packageName)) continue;
                installedPackages.add(packageInfo.packageName);
            }
        } catch (Exception e) {
            installedPackages = null;
        }

        return installedPackages;
    }

    /**
     * Returns up to maxApps packages: non-system ones in list order first, then system ones to
     * fill the rest. With maxApps 5, three user apps and ten system apps, the result is the three
     * user apps plus the first two system apps seen. A null or empty installed list is returned as
     * is.
     */
    public static List<PackageInfo> getTopUserPackages(Context context, int maxApps) {
        List<PackageInfo> pkgList = getInstalledPackageInfos(context);
        if (pkgList == null || pkgList.size() == 0) {
            return pkgList;
        }

        List<PackageInfo> ret = new ArrayList<>();
        List<PackageInfo> sysPkgList = new ArrayList<>();

        for (PackageInfo packageInfo : pkgList) {

            if (packageInfo == null || packageInfo.packageName == null) {
                continue;
            }

            if (packageInfo.packageName.equals(context.getPackageName())) {
                continue;
            }

            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                sysPkgList.add(packageInfo);
                continue;
            }

            ret.add(packageInfo);
            // Stopping early also stops collecting system packages, but filling is only needed
            // when this break was not reached.
            if (ret.size() >= maxApps) {
                break;
            }
        }

        if (ret.size() < maxApps) {
            int copyNum = Math.min(maxApps - ret.size(), sysPkgList.size());
            ret.addAll(sysPkgList.subList(0, copyNum));
        }

        return ret;
    }

    /**
     * Returns null when context is null. Otherwise it uses the package manager list, and if that
     * throws it falls back to parsing the output of the "pm list packages" shell command.
     */
    public static List<PackageInfo> getInstalledPackageInfos(Context context) {
        List<PackageInfo> allInstalledPkgs = null;

        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                return packageManager.getInstalledPackages(0);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }

            // Fall back to the package list printed by the "pm" tool
            allInstalledPkgs = new ArrayList<>();
            BufferedReader reader = null;
            try {
                Process process = Runtime.getRuntime().exec("pm list packages");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each output line has the form "package:<name>", so everything after the
                    // first colon is the package name.
                    String pkgName = line.substring(line.indexOf(':') + 1 );
                    // Any failure in this loop, including a name the package manager does not
                    // know, ends the read and keeps the packages collected so far.
                    allInstalledPkgs.add(packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES));
                }
                process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                //region [#####close]
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                }
                //endregion
            }
        }

        return allInstalledPkgs;
    }


    /***
     * 获取前几个应用的图标
     * @param context
     * @param icons 图标数量
     */
    public static List<Drawable> getAppIcons(Context context, int icons) {
        // Returns one icon per package chosen by getTopUserPackages, so the list lines up with
        // that selection; it returns null only when context is null.
        if (context == null) {
            return null;
        }

        List<Drawable> ret = new ArrayList<>();
        try {
            // If getTopUserPackages returns null, iterating it throws and the outer catch returns
            // the empty list.
            List<PackageInfo> pkgList = getTopUserPackages(context, icons);
            for (PackageInfo pkg : pkgList) {

                Drawable icon = null;
                try {
                    icon = pkg.applicationInfo.loadIcon(context.getPackageManager());
                } catch (Exception | OutOfMemoryError e) {
                   // ignore this
                   icon = null;
                }

                if (icon == null) {
                    //手机默认的icon只是为了在ui里返回一个值 确保和图标始终一一对应
                    icon = ContextCompat.getDrawable(context, R.drawable.system_default_icon);
                }

                ret.add(icon);
            }
        } catch (Exception e) {
            // ignore this.
        }

        return ret;
    }


    /**
     * The drawable must have a positive intrinsic width and height, because Bitmap.createBitmap
     * rejects non-positive sizes.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // Opaque drawables use RGB_565, which takes 2 bytes per pixel instead of 4 because no
        // alpha is needed; anything else keeps ARGB_8888.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);

        Canvas canvas = new Canvas(bitmap);

        // The bounds must be set before draw, because a drawable paints into its bounds, which
        // would otherwise be empty.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }


    /**
     * Collects the package of every activity that handles the HOME intent with the default
     * category; it returns null if the query throws.
     */
    public static List<String> getHomeLauncherPackages(Context ctx) {
        List<String> ret = null;
        try {
            ret = new ArrayList<>();
            PackageManager pm = ctx.getPackageManager();
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> lst = pm.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : lst) {
                ret.add(info.activityInfo.packageName);
            }
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /***
     * 获得参考源
     */
    public static String getAttributionCampaign() {
        // Returns the "campaign" field of the attribution JSON reported by the tracker, or
        // "default" when the field is empty or missing, or when the string cannot be parsed.
        String ret = "default";
        try {
            String attrStr = Tracker.getAttribution();
            JSONObject jsonObj = new JSONObject(attrStr);

            if (!TextUtils.isEmpty(jsonObj.optString("campaign"))) {
                ret = jsonObj.optString("campaign");
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Shows guide type 2 and returns true when the "app_lock_state" preference is false or unset;
     * otherwise it shows nothing and returns false.
     */
    public static boolean showAppLockGuideIfNeeded(FragmentManager fm, Context ctx) {
        boolean ret = false;
        if (!SystemUtils.getBooleanPref(ctx, false, "app_lock_state")) {
            SystemUtils.showGuideDialog(fm, 2);
            ret = true;
        }

        return ret;
    }


    /**
     * The guide type reaches the dialog only through its argument bundle under "guide_type_key";
     * the fragment is shown without a tag.
     */
    public static void showGuideDialog(FragmentManager fm, int guideType) {
        GuideDialogFragment appLockGuide = new GuideDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("guide_type_key", guideType);
        appLockGuide.setArguments(arguments);
        appLockGuide.show(fm, null);
    }

    public static void sendEmail(Context context, String[] emails, String subject) {
        if (context == null) {
            return;
        }

        // ACTION_SENDTO with a bare "mailto:" URI only matches apps that handle email, not every
        // app that can share text.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // NEW_TASK is needed because context may be an application or service context rather than
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Starting an intent that no app resolves would throw, so the call is skipped and nothing
        // happens.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // Can not start email clients.
        } else {
            context.startActivity(intent);
        }
    }

    public static void openUrl(Context context, String urlString) {
        if (context == null) {
            return;
        }

        // The URL is passed to whichever app handles ACTION_VIEW for it; it is only opened if some
        // activity resolves it.
        Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // Can not start browser.
        } else {
            context.startActivity(intent);
        }
    }

    /***
     * 摄氏度转换为华氏度
     * @param celsius 摄氏度
     */
    public static float celsiusToFahrenheit(float celsius) {
        // Standard conversion: 37 °C gives 32 + 1.8 * 37 = 98.6 °F.
        return 32f + 1.8f * celsius;
    }

    /**
     * Notification id 3 opens CoolerActivity with the route tag the activity can read, and then
     * logs a "show" analytics event.
     */
    public static void showCoolerNotification(Context context) {
        Intent intent = new Intent(context, CoolerActivity.class);
        intent.putExtra("intent_route_tag", "cooler_notification_ck");
        NotificationHelper.getInstance().showNotification(context, 3,
                Html.fromHtml(context.getString(R.string.notify_cooler_title)), null, intent);

        //logEvent
        AnalyticsUtils.logEvent("CATEGORY_NOTIFICATION:notification_cooler", "show", null);
    }

    public static void showCleanerNotification(Context context) {
        // The cleaner title string is formatted with the fixed argument "100" before its HTML is
        // parsed into the notification title.
        String html = context.getString(R.string.notify_clean_title_html, "100");
        Intent intent = new Intent(context, CleanerActivity.class);
        intent.putExtra("intent_route_tag", "clean_notification_ck");
        NotificationHelper.getInstance().showNotification(context, 1,
                Html.fromHtml(html), context.getString(R.string.notify_clean_description), intent);

        //logEvent
        AnalyticsUtils.logEvent("CATEGORY_NOTIFICATION:notification_cleaner", "show", null);
    }

    public static void showBoostNotification(Context context) {
        // Fraction of RAM in use; the percent formatter with two fraction digits turns 0.6234 into
        // a string such as "62.34%", depending on locale.
        float percentage = getUsedMemory(context) * 1f / getTotalMemory(context);
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMinimumFractionDigits(2);

        Intent intent = new Intent(context, BoostActivity.class);
        intent.putExtra("intent_route_tag", "boost_notification_ck");

        Spanned title = Html.fromHtml(context.getString(R.string.notify_boost_title_1, format.format(percentage)));
        NotificationHelper.getInstance().showNotification(context, 2,
                title, context.getString(R.string.notify_boost_description), intent);

        //logEvent
        AnalyticsUtils.logEvent("CATEGORY_NOTIFICATION:notification_booster", "show", null);
    }


    /**
     * Turns FirstSplashActivity on or off as a component, and only writes when the current state
     * differs from the requested one.
     */
    public static void setLauncherAliasEnabled(Context context, boolean isLauncherShow) {

        try {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context, FirstSplashActivity.class);

            int status = pm.getComponentEnabledSetting(cn);
            if (isLauncherShow == false) {
                // The DEFAULT state counts as enabled here and as disabled in the other branch, so
                // hiding turns it off and showing turns it on.
                if (status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        || status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    // DONT_KILL_APP keeps the app's process running while the component state
                    // changes.
                    pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            } else {
                if (status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        || status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
            }
        } catch (Exception e) {

            // ignore error.
        }
    }


    //region >>>删除Javascript Interface
    public static void removeJavascriptInterfaces(WebView webView) {
        // Each name is removed in its own try block, so a failure on one still lets the others be
        // removed.
        try {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            webView.removeJavascriptInterface("accessibility");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            webView.removeJavascriptInterface("accessibilityTraversal");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion



    /**
     * 为decor view设置SYSTEM_UI_FLAG_LAYOUT_STABLE
     * @param activity
     */
    public static void setLayoutStableFlag(Activity activity) {
        //flag只对api 16以上有效。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setSystemUiVisibility replaces the whole flag set, so any system UI flags already on
            // the decor view are cleared, leaving only LAYOUT_STABLE.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
