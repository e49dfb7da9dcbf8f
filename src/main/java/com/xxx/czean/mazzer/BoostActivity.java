/*
 * Binds BoostService through ScanConnection, which starts a scan as soon as it connects. The
 * service then drives this screen through the BoostListener callbacks: scan start, per-app
 * progress and the finished list, which rebuilds the rows and the selection. The Boost click sends
 * the checked killable apps back to the service. Its kill callbacks update the status, then record
 * the boost time and hand the released bytes to BoostResultActivity. The app list and the set of
 * selected package names are the state shared by the scan, the check boxes and the click.
 */
package com.xxx.czean.mazzer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxx.czean.mazzer.bean.AppInfo;
import com.xxx.czean.mazzer.bean.MemorySizeInfo;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xxx.czean.mazzer.service.BoostService;
import com.xyz.permission.guide.PermissionChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the running apps BoostService finds with their estimated sizes; Boost kills the checked
 * killable ones and opens BoostResultActivity with the released bytes.
 */
public class BoostActivity extends BasePermissionGuideActivity implements BoostService.BoostListener, View.OnClickListener {

    private TextView totalText;
    private TextView statusText;
    private TextView emptyText;
    private ViewGroup appsContainer;
    private Button boostButton;

    /**
     * Apps from the last scan in list order; replaced as a whole on each onScanFinished.
     */
    private final List<AppInfo> apps = new ArrayList<>();
    /**
     * Package names of the checked rows. Because it is keyed by package, two entries with the same
     * package share one check state: unchecking either removes both from the kill list.
     */
    private final Set<String> selected = new HashSet<>();

    /**
     * Created with this activity as the listener, so the service's callbacks arrive here once it
     * connects.
     */
    private final ScanConnection connection = new ScanConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost);
        totalText = findViewById(R.id.boostTotalTV);
        statusText = findViewById(R.id.boostStatusTV);
        emptyText = findViewById(R.id.boostEmptyTV);
        appsContainer = findViewById(R.id.boostAppsContainer);
        boostButton = findViewById(R.id.boostBtn);
        boostButton.setOnClickListener(this);
        // Stays disabled until the first scan finishes, since before that there is nothing to
        // kill.
        boostButton.setEnabled(false);
        logRouteTag(getIntent());

        // Binding is asynchronous; the scan starts in onServiceConnected, not here.
        connection.bind(this);
        // Above M the scan reads usage stats only with usage access; without it, it falls back to
        // the launchable apps.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && !PermissionChecker.isGranted(getApplicationContext())) {
            // BoostActivity itself does not restart the scan after the guide returns; the base
            // class only logs the grant.
            requestPermissionGuide();
        }
    }

    /** Logs the click of the notification that opened this screen, if any. */
    static void logRouteTag(Intent intent) {
        String tag = intent.getStringExtra("intent_route_tag");
        // A missing extra and an empty one both skip the log.
        if (!TextUtils.isEmpty(tag)) {
            AnalyticsUtils.logEvent("CATEGORY_CLICK", tag);
        }
    }

    @Override
    public void onClick(View v) {
        // Ignored until the service is connected, so a click before that does nothing.
        if (v.getId() == R.id.boostBtn && connection.service != null) {
            List<AppInfo> killList = new ArrayList<>();
            for (AppInfo app : apps) {
                // Only rows that are both killable and still checked go to the service.
                if (app.isKillable() && selected.contains(app.getPackageName())) {
                    killList.add(app);
                }
            }
            // Progress comes back through the kill callbacks further down.
            connection.service.startKill(killList);
        }
    }

    @Override
    public void onScanStart(Context context) {
        statusText.setText(R.string.screens_scanning);
    }

    @Override
    public void onScanProgress(Context context, int index, int total, AppInfo appInfo) {
        // Shows the label of the app being scanned; index and total are not used here.
        statusText.setText(appInfo.getLabel());
    }

    @Override
    public void onScanFinished(Context context, List<AppInfo> result) {
        // List, selection and rows are all cleared first, so a repeated scan neither stacks rows
        // nor keeps stale checks.
        apps.clear();
        selected.clear();
        appsContainer.removeAllViews();
        // A null result is treated as an empty list, which shows the empty text.
        if (result != null) {
            apps.addAll(result);
        }
        // Non-killable apps count toward the total too. For example, sizes of 30,000,000 and
        // 20,000,000 give 50,000,000 before formatting.
        long total = 0;
        for (final AppInfo app : apps) {
            total += app.getSize();
            CheckBox check = addAppRow(getLayoutInflater(), appsContainer, app, MemorySizeInfo.formatSize(app.getSize()));
            check.setEnabled(app.isKillable());
            // Killable apps start checked; others are shown disabled and unchecked, so they never
            // enter the set through their own row.
            check.setChecked(app.isKillable());
            if (app.isKillable()) {
                selected.add(app.getPackageName());
            }
            // The listener is attached after setChecked, so the initial check does not fire it.
            // The explicit add above covers that case.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selected.add(app.getPackageName());
                    } else {
                        selected.remove(app.getPackageName());
                    }
                }
            });
        }
        totalText.setText(MemorySizeInfo.formatSize(total));
        statusText.setText(getString(R.string.screens_apps_running, apps.size()));
        emptyText.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
        // Enabled even for an empty list; a click then sends an empty kill list.
        boostButton.setEnabled(true);
    }

    /**
     * Binds BoostService, hands it the listener and starts its scan; unbind undoes both. Shared
     * with CoolerActivity, which closes the apps the same scan finds.
     */
    static class ScanConnection implements ServiceConnection {

        private final BoostService.BoostListener listener;
        /**
         * Non-null from connect until disconnect; the activities' click handlers read it directly.
         */
        BoostService service;
        /**
         * Whether bindService returned true; only then does unbind call unbindService.
         */
        private boolean bound;

        ScanConnection(BoostService.BoostListener listener) {
            this.listener = listener;
        }

        void bind(Context context) {
            bound = context.bindService(new Intent(context, BoostService.class), this, Context.BIND_AUTO_CREATE);
        }

        void unbind(Context context) {
            if (service != null) {
                // Undoes the setListener from onServiceConnected. This is skipped when the service
                // never connected.
                service.setListener(null);
            }
            if (bound) {
                context.unbindService(this);
                bound = false;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for the in-process binder that BoostService returns.
            service = ((BoostService.LocalBinder) binder).getService();
            service.setListener(listener);
            // Each connection starts a new scan, so if the system reconnects after
            // onServiceDisconnected, the scan runs again.
            service.startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound stays true: the binding remains, and the system may reconnect to it.
            service = null;
        }
    }

    /**
     * Adds one row (icon, label, detail, check box) for the app and returns its check box.
     */
    static CheckBox addAppRow(LayoutInflater inflater, ViewGroup parent, AppInfo app, CharSequence detail) {
        // Inflated with attachToRoot false and then added explicitly, so the row takes its layout
        // params from the parent.
        View row = inflater.inflate(R.layout.item_app_row, parent, false);
        ((ImageView) row.findViewById(R.id.appRowIconIV)).setImageDrawable(app.getIcon());
        ((TextView) row.findViewById(R.id.appRowLabelTV)).setText(app.getLabel());
        ((TextView) row.findViewById(R.id.appRowDetailTV)).setText(detail);
        parent.addView(row);
        // Returns the row's check box; callers set its state or hide it.
        return row.findViewById(R.id.appRowCB);
    }

    @Override
    public void onKillStart(Context context) {
        // Disabled so that a second click cannot start another kill.
        boostButton.setEnabled(false);
        statusText.setText(R.string.boosting);
    }

    @Override
    public void onKillProgress(long releasedSize, long killedCount) {
        // Shows the running total of released bytes; killedCount is not used here.
        statusText.setText(getString(R.string.screens_released, MemorySizeInfo.formatSize(releasedSize)));
    }

    @Override
    public void onKillFinished(Context context, long releasedSize) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so finishing right after is fine.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putLong(CleanPolicy.KEY_LATEST_BOOSTED, System.currentTimeMillis()).apply();
        Intent intent = new Intent(this, BoostResultActivity.class);
        // The extra is an int, so anything above Integer.MAX_VALUE bytes is clamped. For example,
        // 3,000,000,000 becomes 2,147,483,647. BoostResultActivity reads it with getIntExtra.
        intent.putExtra("result", (int) Math.min(releasedSize, Integer.MAX_VALUE));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unbinds before the base class tears down the activity.
        connection.unbind(this);
        super.onDestroy();
    }
}
