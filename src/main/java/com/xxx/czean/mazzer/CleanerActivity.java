/*
 * Runs scan in a background AsyncTask and shows the totals by category. On Clean, it runs clean on
 * the same Junk object in a second task, records the clean time and opens ResultActivity with the
 * freed bytes. The Junk from the scan is the shared state: its cacheDirs and leftovers lists
 * decide exactly what clean removes, while appCache is only counted. Both tasks hold the activity
 * weakly and report only if it is still alive and not finishing. onDestroy cancels whichever task
 * is current.
 */
package com.xxx.czean.mazzer;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.bean.MemorySizeInfo;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xyz.permission.guide.PermissionChecker;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Measures junk: other apps' caches (O and up, with usage access, through StorageStatsManager),
 * this app's own caches and the data folders that uninstalled apps left in shared storage. Clean
 * deletes what this app may delete (its caches and the leftovers) and opens ResultActivity with
 * the bytes freed.
 */
public class CleanerActivity extends ToolbarActivity implements View.OnClickListener {

    private TextView totalText;
    private TextView statusText;
    private TextView appCacheText;
    private TextView ownCacheText;
    private TextView leftoverText;
    private Button cleanButton;

    /**
     * Null until the scan reports, so onClick ignores the button until then.
     */
    private Junk junk;
    /**
     * Holds the latest task, scan or clean; onDestroy cancels only this one.
     */
    private AsyncTask<Void, Void, ?> task;

    static class Junk {
        /**
         * Bytes of other apps' caches. It is shown and included in total(), but clean never
         * deletes anything for it.
         */
        long appCache;
        int appCacheCount;
        /**
         * May hold a null entry, since getExternalCacheDir can return null; both sizeOf and clean
         * allow that.
         */
        final List<File> cacheDirs = new ArrayList<>();
        long ownCache;
        /**
         * Whole folders that clean deletes, including the folder itself.
         */
        final List<File> leftovers = new ArrayList<>();
        long leftoverSize;

        long total() {
            // For example, 120 + 30 + 50 bytes give 200. This figure is shown before cleaning and
            // can exceed what clean frees, because appCache is part of it.
            return appCache + ownCache + leftoverSize;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleaner);
        totalText = findViewById(R.id.cleanerTotalTV);
        statusText = findViewById(R.id.cleanerStatusTV);
        appCacheText = findViewById(R.id.cleanerAppCacheTV);
        ownCacheText = findViewById(R.id.cleanerOwnCacheTV);
        leftoverText = findViewById(R.id.cleanerLeftoverTV);
        cleanButton = findViewById(R.id.cleanerBtn);
        cleanButton.setOnClickListener(this);
        cleanButton.setEnabled(false);
        statusText.setText(R.string.screens_scanning);
        BoostActivity.logRouteTag(getIntent());

        // THREAD_POOL_EXECUTOR lets the task run beside other AsyncTasks instead of queueing on
        // the serial default executor.
        task = new ScanTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cleanerBtn && junk != null) {
            // Disabled at once so that a second tap cannot start a second clean on the same Junk.
            cleanButton.setEnabled(false);
            statusText.setText(R.string.screens_cleaning);
            task = new CleanTask(this, junk).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        if (task != null) {
            // With cancel(true), onPostExecute is no longer called; file work the worker has
            // already done stays done.
            task.cancel(true);
        }
        super.onDestroy();
    }

    private void onScanned(Junk result) {
        junk = result;
        totalText.setText(MemorySizeInfo.formatSize(result.total()));
        statusText.setText(R.string.screens_junk_found);
        // Each of these strings takes a count and a formatted size as arguments.
        appCacheText.setText(getString(R.string.screens_app_cache, result.appCacheCount, MemorySizeInfo.formatSize(result.appCache)));
        ownCacheText.setText(getString(R.string.screens_own_cache, MemorySizeInfo.formatSize(result.ownCache)));
        leftoverText.setText(getString(R.string.screens_leftovers, result.leftovers.size(), MemorySizeInfo.formatSize(result.leftoverSize)));
        cleanButton.setEnabled(true);
    }

    private void onCleaned(long freed) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putLong(CleanPolicy.KEY_LATEST_CLEANED, System.currentTimeMillis()).apply();
        Intent intent = new Intent(this, ResultActivity.class);
        // Passed as a long; ResultActivity reads it with getLongExtra.
        intent.putExtra("result", freed);
        startActivity(intent);
        finish();
    }

    static Junk scan(Context context) {
        Junk junk = new Junk();
        // Other apps' cache sizes need Android O for StorageStatsManager and also need usage
        // access. Without either, appCache and appCacheCount stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PermissionChecker.isGranted(context)) {
            StorageStatsManager stats = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
                // This app's own cache is measured from its folders below, so it is skipped here
                // to avoid counting it twice.
                if (context.getPackageName().equals(app.packageName)) {
                    continue;
                }
                // Apps without a storage UUID are queried on the default volume.
                UUID uuid = app.storageUuid != null ? app.storageUuid : StorageManager.UUID_DEFAULT;
                try {
                    StorageStats stat = stats.queryStatsForPackage(uuid, app.packageName, Process.myUserHandle());
                    // Only packages that have some cache are counted, so appCacheCount is the
                    // number of apps with something cached.
                    if (stat.getCacheBytes() > 0) {
                        junk.appCache += stat.getCacheBytes();
                        junk.appCacheCount++;
                    }
                } catch (Exception ignored) {
                    // Not visible to this app, or gone meanwhile.
                }
            }
        }

        // The external cache dir may be null when shared storage is unavailable; sizeOf counts
        // that as 0.
        junk.cacheDirs.add(context.getCacheDir());
        junk.cacheDirs.add(context.getExternalCacheDir());
        for (File dir : junk.cacheDirs) {
            junk.ownCache += sizeOf(dir);
        }

        // Folders under Android/data of shared storage whose package is no longer installed.
        File[] dataDirs = new File(Environment.getExternalStorageDirectory(), "Android/data").listFiles();
        // listFiles returns null when the folder is missing or unreadable; then no leftovers are
        // reported.
        if (dataDirs != null) {
            Set<String> installed = new HashSet<>();
            // GET_UNINSTALLED_PACKAGES also lists packages removed with their data kept, so their
            // folders are not treated as leftovers.
            for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)) {
                installed.add(app.packageName);
            }
            // Added explicitly so that this app's own folder is never a leftover.
            installed.add(context.getPackageName());
            for (File dir : dataDirs) {
                // Matching is by folder name equal to package name; plain files in that folder are
                // ignored.
                if (dir.isDirectory() && !installed.contains(dir.getName())) {
                    junk.leftovers.add(dir);
                    junk.leftoverSize += sizeOf(dir);
                }
            }
        }
        return junk;
    }

    /** Deletes the own caches' contents and the leftover folders; returns the bytes freed. */
    static long clean(Junk junk) {
        long freed = 0;
        for (File dir : junk.cacheDirs) {
            // Only the contents are deleted, so the cache folders themselves stay. A null dir is
            // skipped.
            File[] children = dir != null ? dir.listFiles() : null;
            if (children != null) {
                for (File child : children) {
                    freed += delete(child);
                }
            }
        }
        for (File dir : junk.leftovers) {
            freed += delete(dir);
        }
        // Counts only files whose delete succeeded, so the result can be below the scanned total.
        return freed;
    }

    /** Bytes of the files in the tree; links are not followed. */
    static long sizeOf(File file) {
        // A null file or a link counts as 0. Links into other trees are not measured, and loops
        // through linked folders cannot occur.
        if (file == null || isLink(file)) {
            return 0;
        }
        if (!file.isDirectory()) {
            // A file that no longer exists has length 0.
            return file.length();
        }
        long size = 0;
        // Null for an unreadable folder, which then counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Deletes the file or folder tree and returns the bytes of the files actually deleted. A link
     * is removed itself, never what it points to.
     */
    static long delete(File file) {
        long freed = 0;
        boolean link = isLink(file);
        // Links are never listed, so deletion never descends into their targets.
        File[] children = file.isDirectory() && !link ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                freed += delete(child);
            }
            // The folder's own delete result is ignored. It fails if any child could not be
            // removed, and the folder itself adds no bytes.
            file.delete();
        } else {
            // A link frees 0 bytes. A file's length is read before deleting, because afterwards it
            // would read 0.
            long length = link ? 0 : file.length();
            if (file.delete()) {
                freed = length;
            }
        }
        return freed;
    }

    /**
     * Resolves the parent first, so only the last name component can make the canonical and
     * absolute paths differ. For example, /a/b/lnk pointing to /c resolves to /c, not /a/b/lnk, so
     * it is a link. An IO error also counts as a link, so sizeOf skips that entry and delete
     * removes just the entry.
     */
    private static boolean isLink(File file) {
        try {
            File parent = file.getParentFile();
            File path = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !path.getCanonicalFile().equals(path.getAbsoluteFile());
        } catch (IOException e) {
            return true;
        }
    }

    private static class ScanTask extends AsyncTask<Void, Void, Junk> {
        /**
         * The activity is held weakly so it can be collected while the scan runs; the application
         * context does the work instead.
         */
        private final WeakReference<CleanerActivity> activityRef;
        private final Context context;

        ScanTask(CleanerActivity activity) {
            activityRef = new WeakReference<>(activity);
            context = activity.getApplicationContext();
        }

        @Override
        protected Junk doInBackground(Void... params) {
            return scan(context);
        }

        @Override
        protected void onPostExecute(Junk result) {
            CleanerActivity activity = activityRef.get();
            // Drops the result if the activity is gone or finishing, for example after back was
            // pressed during the scan.
            if (activity != null && !activity.isFinishing()) {
                activity.onScanned(result);
            }
        }
    }

    private static class CleanTask extends AsyncTask<Void, Void, Long> {
        private final WeakReference<CleanerActivity> activityRef;
        /**
         * The scan's Junk; clean uses only its cacheDirs and leftovers lists.
         */
        private final Junk junk;

        CleanTask(CleanerActivity activity, Junk junk) {
            activityRef = new WeakReference<>(activity);
            this.junk = junk;
        }

        @Override
        protected Long doInBackground(Void... params) {
            return clean(junk);
        }

        @Override
        protected void onPostExecute(Long freed) {
            CleanerActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // freed is never null here, because clean returns a primitive that is boxed.
                activity.onCleaned(freed);
            }
        }
    }
}
