/*
 * Lets the user choose which launchable apps are locked. onCreate binds views and attaches an
 * AppLockAdapter over the shared appItems list. loadApps then reads the installed apps and the
 * saved "app_lock_packages" set on a background handler, splits the apps into recommended
 * (AppLockManager.isPreferred) and others, and posts showApps to the main handler. Each toggle
 * updates selectedPackages and pushes it to AppLockManager right away. onPause persists the set,
 * the lock state and the first enable time, and starts or stops AppLockService depending on
 * whether anything is selected. When the permission is missing, a guide dialog opens; dismissing
 * it finishes the activity.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xinmei.base.utils.HandlerUtils;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.applock.AppLockManager;
import com.xxx.czean.mazzer.applock.adapter.AppLockAdapter;
import com.xxx.czean.mazzer.applock.adapter.item.AppItem;
import com.xxx.czean.mazzer.applock.adapter.item.CategoryItem;
import com.xxx.czean.mazzer.applock.adapter.item.ListItem;
import com.xxx.czean.mazzer.applock.service.AppLockService;
import com.xxx.czean.mazzer.bean.AppInfo;
import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xyz.permission.guide.PermissionChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppLockManagerActivity extends ToolbarActivity implements AppLockAdapter.AppCheckListener, PermissionGuideDialogFragment.PermissionGuideListener {
    private PermissionGuideDialogFragment permissionGuideFragment;
    /**
     * The adapter holds this same list instance, so showApps fills it in place and then notifies
     * the adapter.
     */
    private final List<ListItem> appItems = new ArrayList<>();
    /**
     * Filled on the background thread from the saved preference, then changed on the main thread
     * by toggles and saved in onPause.
     */
    private final Set<String> selectedPackages = new HashSet<>();

    private RecyclerView recyclerView;
    private TextView countText;
    private ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_manager);
        initViews();
        setupList();
        loadApps();
    }

    private void initViews() {
        countText = findViewById(R.id.directDetailTV);
        recyclerView = findViewById(R.id.selectRV);
        loadingBar = findViewById(R.id.loadingProgressBar);
    }

    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        AppLockAdapter adapter = new AppLockAdapter(true);
        recyclerView.setAdapter(adapter);
        adapter.setItems(appItems);
        adapter.setCheckListener(this);
    }

    private void loadApps() {
        loadingBar.setVisibility(View.VISIBLE);
        // While the loading bar is visible the load is still pending; onPause relies on this to
        // skip saving.
        recyclerView.setVisibility(View.GONE);

        HandlerUtils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                List<AppInfo> allApps = SystemUtils.getLaunchableApps(getApplicationContext());
                // null when nothing has been saved yet; every item then starts unselected and
                // selectedPackages stays empty.
                Set<String> lockedApps = SystemUtils.getStringSetPref(getApplicationContext(), null, "app_lock_packages");

                if (lockedApps != null) {
                    selectedPackages.addAll(lockedApps);
                }

                final List<AppItem> recommended = new ArrayList<>();
                final List<AppItem> others = new ArrayList<>();

                for (AppInfo app : allApps) {
                    String pkg = app.getPackageName();
                    AppItem item = new AppItem(app.getLabel(), app.getIcon(), pkg);
                    // Each row's checked state mirrors the saved set.
                    item.setSelected(lockedApps != null && lockedApps.contains(pkg));
                    boolean isRecommended = AppLockManager.getInstance().isPreferred(pkg);
                    if (isRecommended) {
                        recommended.add(item);
                    } else {
                        others.add(item);
                    }
                }

                // The result is handed back to the main thread because showApps touches views.
                HandlerUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showApps(recommended, others);
                    }
                });
            }
        });
    }


    private void showApps(List<AppItem> recommended, List<AppItem> others) {
        loadingBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Headers appear only when something is recommended. For example, 3 recommended and 10
        // others give header, 3 apps, header, 10 apps (15 rows); with none recommended the list is
        // just the 10 others, without headers.
        if (recommended.size() > 0) {
            appItems.add(new CategoryItem(getString(R.string.app_lock_category_recommend)));
            appItems.addAll(recommended);
            appItems.add(new CategoryItem(getString(R.string.app_lock_category_other)));
        }
        appItems.addAll(others);
        // The count covers every saved package.
        countText.setText(getString(R.string.apps_locked_for_protection, selectedPackages.size()));
        recyclerView.getAdapter().notifyDataSetChanged();
        // The guide is offered only after the list is shown, which may be after the activity saved
        // its state: the dialog commits allowing state loss. The non-null field keeps a second
        // dialog from opening.
        checkPermissionGuide();
    }

    private void checkPermissionGuide() {
        boolean granted = PermissionChecker.isGranted(getApplicationContext());
        // The null check keeps a second dialog from stacking on one already shown.
        if (!granted && permissionGuideFragment == null) {
            permissionGuideFragment = new PermissionGuideDialogFragment();
            permissionGuideFragment.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onAppToggled(AppItem item, boolean checked) {
        if (checked) {
            selectedPackages.add(item.getPackageName());
        } else {
            selectedPackages.remove(item.getPackageName());
        }
        // The manager gets the updated set on every toggle, before anything is persisted in
        // onPause.
        AppLockManager.getInstance().setLockedPackages(selectedPackages);
        countText.setText(getString(R.string.apps_locked_for_protection, selectedPackages.size()));
    }

    @Override
    public void onGuideDismissed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result for request code 1101 re-checks the permission.
        if (requestCode == 1101) {
            boolean granted = PermissionChecker.isGranted(getApplicationContext());
            if (granted && permissionGuideFragment != null) {
                // Allows state loss because onActivityResult runs before the activity resumes.
                // Clearing the field lets checkPermissionGuide open a new dialog later.
                permissionGuideFragment.dismissAllowingStateLoss();
                permissionGuideFragment = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Until the load has filled the selection there is nothing to save, and an empty save
        // would erase the locked packages.
        if (loadingBar.getVisibility() == View.VISIBLE) {
            super.onPause();
            return;
        }
        boolean hasLockedApps = selectedPackages.size() > 0;
        if (hasLockedApps) {
            Intent intent = new Intent(this, AppLockService.class);
            // From Android O, a service started while the app may be in the background must go
            // through startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            Intent intent = new Intent(this, AppLockService.class);
            stopService(intent);
        }
        SystemUtils.putBooleanPref(getApplicationContext(), hasLockedApps, "app_lock_state");
        if (hasLockedApps) {
            // The time is written only when none is stored (0 or less), so it keeps the first
            // moment any app was locked, and removing all locks does not clear it.
            long enableTime = SystemUtils.getLongPref(getApplicationContext(), 0L, "app_lock_enable_time");
            if (enableTime <= 0) {
                SystemUtils.putLongPref(getApplicationContext(), System.currentTimeMillis(), "app_lock_enable_time");
            }
        }
        // The selection is saved on every pause after the load, so it survives even when no toggle
        // happened.
        SystemUtils.putStringSetPref(getApplicationContext(), selectedPackages, "app_lock_packages");
        super.onPause();
    }
}
