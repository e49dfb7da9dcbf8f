/*
 * Home screen that shows memory use as an animated percentage and routes taps to the cleaner,
 * boost, cooler, app lock, Wi-Fi or security tools and the drawer items. onCreate fetches the
 * remote config, inflates the layout, binds views before their click listeners, starts the monitor
 * service with its resident notification, and shows the interstitial preloaded by the application.
 * Each onResume recomputes the boost percentage, colors the status bar, header, toolbar and
 * progress red or blue, and replays the progress from 0. onPause cancels that animation and pauses
 * the pulsing tip. The awaitingUsagePermission flag carries a pending cleaner launch across the
 * trip to the usage-access instructions and back.
 */
package com.xxx.czean.mazzer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxx.czean.mazzer.applock.AppLockHelper;
import com.xxx.czean.mazzer.applock.ui.AppLockManagerActivity;
import com.xxx.czean.mazzer.applock.ui.AppLockUnlockActivity;
import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.config.remote.ConfigFetcher;
import com.xxx.czean.mazzer.config.remote.RemoteConfig;
import com.xxx.czean.mazzer.device.AnimationUtils;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xxx.czean.mazzer.device.AppLaunchUtils;
import com.xxx.czean.mazzer.device.IntentUtils;
import com.xxx.czean.mazzer.device.StatusBarUtil;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xxx.czean.mazzer.manager.NotificationHelper;
import com.xxx.czean.mazzer.security.AntiVirusActivity;
import com.xxx.czean.mazzer.service.MobileInfoObserveService;
import com.xxx.czean.mazzer.view.StatusView;
import com.xxx.czean.mazzer.wifi.WifiOffActivity;
import com.xxx.czean.mazzer.wifi.WifiScanResultActivity;
import com.xyz.permission.guide.PermissionChecker;
import com.xyz.permission.guide.ui.AppUsagePermissionInstructionActivity;
import com.xyz.wifi.util.WifiUtils;

public class MainActivity extends ToolbarActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;

    private StatusView statusView;

    private View junkContainer;
    private View boostContainer;
    private View coolerContainer;
    private ViewGroup guideContainer;
    private View navHeaderContainer;
    /**
     * Pulsing marker on the traffic guide tile, shown until that tile has been tapped once.
     */
    private View trafficGuideTipView;
    private View trafficGuideContainer;
    private View statusContainer;

    private ImageView navHeaderImage;

    private AppCompatImageView junkImage;
    private AppCompatImageView trafficGuideImage;
    private AppCompatImageView boostImage;
    private AppCompatImageView coolerImage;

    private TextView trafficGuideText;

    /**
     * Created on the first onResume that shows the tip, then paused and resumed rather than
     * rebuilt.
     */
    private Animator trafficTipAnimator;

    /**
     * Reloaded from the "traffic_tip_clicked" preference on every resume.
     */
    private boolean trafficTipClicked;

    /**
     * Reused between resumes; releaseProgressAnimator clears it on destroy.
     */
    private ValueAnimator progressAnimator;

    /**
     * Set when the junk tile sends the user off to grant usage access; read and cleared in
     * onResume.
     */
    private boolean awaitingUsagePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemUtils.setLayoutStableFlag(this);
        ConfigFetcher.fetch(this);
        setContentView(R.layout.activity_main);
        // Must run after setContentView and before bindClickListeners, because it fills the view
        // fields that bindClickListeners dereferences.
        setupToolbar();
        bindClickListeners();
        startMonitorService();
        initLayout();

        // A non-empty NOTIFICATION_NAME extra marks a launch from a notification, which is logged
        // as a click.
        String notificationName = getIntent().getStringExtra("NOTIFICATION_NAME");
        if (!TextUtils.isEmpty(notificationName)) {
            AnalyticsUtils.logEvent("CATEGORY_CLICK", "NOTIFICATION_MAIN_CLICK", null);
        }

        showInterstitialAd();

        // Marks the locker guide as done the first time the home screen opens with the feature
        // enabled; the inner check only avoids a repeated write.
        if (CleanPolicy.isFeatureEnabled(getApplicationContext())) {
            if (!SystemUtils.getBooleanPref(getApplicationContext(), false, "locker_guided")) {
                SystemUtils.putBooleanPref(getApplicationContext(), true, "locker_guided");
            }
        }
    }

    private void setupToolbar() {
        drawerLayout = findViewById(R.id.drawer_layout);

        navHeaderContainer = findViewById(R.id.navHeaderContainer);
        statusContainer = findViewById(R.id.statusContainer);
        navHeaderImage = findViewById(R.id.navHeaderIV);
        statusView = findViewById(R.id.statusView);
        junkContainer = findViewById(R.id.junkContainer);
        junkImage = findViewById(R.id.junkIV);
        trafficGuideContainer = findViewById(R.id.trafficGuideContainer);
        trafficGuideImage = findViewById(R.id.trafficGuideIV);
        trafficGuideTipView = findViewById(R.id.trafficGuideTipIV);
        trafficGuideText = findViewById(R.id.trafficGuideTV);
        boostContainer = findViewById(R.id.boostContainer);
        boostImage = findViewById(R.id.boostIV);
        coolerContainer = findViewById(R.id.coolerContainer);
        coolerImage = findViewById(R.id.coolerIV);
        guideContainer = findViewById(R.id.guideContainer);

        // Placeholder text until refreshStatus animates the real value in onResume.
        statusView.setProgressText("0");
        statusView.setSuffixText("%");
        statusView.setInfoText(getString(R.string.memory_used));

        // The toggle ties the drawer to the inherited toolbar's navigation icon, and syncState
        // makes that icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    private void refreshStatus() {

        // The tile offers security outside app-lock mode and Wi-Fi boost otherwise; onClick routes
        // the same tile by the same check.
        if (CleanPolicy.isNotAppLockMode()) {
            trafficGuideImage.setImageResource(R.drawable.home_virus);
            trafficGuideText.setText(getResources().getString(R.string.security));
        } else {
            trafficGuideImage.setImageResource(R.drawable.ic_wifi_boost);
            trafficGuideText.setText(getResources().getString(R.string.wifi_boost));
        }
        int boostPercent = CleanPolicy.getBoostPercent(getApplicationContext());
        // Above MobileInfoObserveService.HIGH_MEMORY_PERCENT, the status bar, header, toolbar and
        // progress turn red; at or below it they are blue.
        if (boostPercent > MobileInfoObserveService.HIGH_MEMORY_PERCENT) {
            int color = ContextCompat.getColor(getApplicationContext(), R.color.home_red);
            StatusBarUtil.setStatusBarColor(this, color);
            navHeaderContainer.setBackgroundColor(color);
            toolbar.setBackgroundColor(color);
            statusView.setProgressColor(color);
        } else {
            int color = ContextCompat.getColor(getApplicationContext(), R.color.home_blue);
            StatusBarUtil.setStatusBarColor(this, color);
            navHeaderContainer.setBackgroundColor(color);
            toolbar.setBackgroundColor(color);
            statusView.setProgressColor(color);
        }
        animateProgress(boostPercent);
    }

    @Override
    protected boolean isHomeEnabled() {
        return false;
    }


    private void startMonitorService() {
        NotificationHelper.getInstance().showResidentNotification(getApplicationContext(), true);
        KoalaApplication.getInstance().lockerEnabled = true;
        Intent intent = new Intent(getApplicationContext(), MobileInfoObserveService.class);
        // From Android O the service is started as a foreground service, which must then call
        // startForeground shortly after starting; earlier versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void initLayout() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshStatus();
        // Back from the usage-access instructions: the cleaner opens once access is granted.
        if (awaitingUsagePermission) {
            // Cleared before the check, so a denied permission does not reopen the cleaner on
            // later resumes.
            awaitingUsagePermission = false;
            if (PermissionChecker.isGranted(this)) {
                startActivity(new Intent(MainActivity.this, CleanerActivity.class));
            }
        }
        trafficTipClicked = SystemUtils.getBooleanPref(getApplicationContext(), false, "traffic_tip_clicked");
        trafficGuideTipView.setVisibility(trafficTipClicked ? View.GONE : View.VISIBLE);

        // Only a visible tip animates; before KitKat there is no pause, so onPause cancels the
        // animator and this branch starts it again.
        if (trafficGuideTipView.getVisibility() == View.VISIBLE) {
            if (trafficTipAnimator == null) {
                trafficTipAnimator = AnimationUtils.createRepeatingAnimator(trafficGuideTipView, ValueAnimator.INFINITE, 1500, 0);
                trafficTipAnimator.start();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    trafficTipAnimator.resume();
                } else {
                    trafficTipAnimator.start();
                }
            }
        }
    }

    /**
     * Counts linearly from 0 to progress over 1000 ms, writing each value to both the bar and its
     * label; for 60, the label shows 30 at 500 ms. A single animator is reused by swapping its int
     * values.
     */
    private void animateProgress(int progress) {
        if (progressAnimator == null) {
            progressAnimator = ValueAnimator.ofInt(0, progress);
            progressAnimator.setDuration(1000);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Skips updates once the activity is finishing, so a late frame does not touch
                    // the view.
                    if (!isFinishing()) {
                        int newProgress = (int) animation.getAnimatedValue();
                        statusView.setProgress(newProgress);
                        statusView.setProgressText(String.valueOf(newProgress));
                    }
                }
            });

        } else {
            progressAnimator.setIntValues(0, progress);
        }
        progressAnimator.start();

    }

    /**
     * Cancelling leaves the bar at whatever value it had reached; the next resume starts it again
     * from 0.
     */
    private void cancelProgressAnimation() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
    }

    /**
     * Listeners are removed before end(), because end() jumps to the final value and would
     * otherwise push it into statusView during teardown. Setting the field to null makes
     * animateProgress build a fresh animator.
     */
    private void releaseProgressAnimator() {
        if (progressAnimator != null) {
            progressAnimator.removeAllUpdateListeners();
            if (progressAnimator.isRunning()) {
                progressAnimator.end();
            }
            progressAnimator = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (trafficTipAnimator != null) {
            trafficTipAnimator.cancel();
        }
        releaseProgressAnimator();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: the tip pauses on KitKat and later and is cancelled before that.
        if (trafficGuideTipView.getVisibility() == View.VISIBLE && trafficTipAnimator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                trafficTipAnimator.pause();
            } else {
                trafficTipAnimator.cancel();
            }
        }
        cancelProgressAnimation();
    }

    private void bindClickListeners() {
        junkContainer.setOnClickListener(this);
        trafficGuideContainer.setOnClickListener(this);
        boostContainer.setOnClickListener(this);
        coolerContainer.setOnClickListener(this);
        statusView.setOnClickListener(this);
        findViewById(R.id.settingsContainer).setOnClickListener(this);
        findViewById(R.id.updateContainer).setOnClickListener(this);
        findViewById(R.id.rateContainer).setOnClickListener(this);
        findViewById(R.id.feedbackContainer).setOnClickListener(this);
        findViewById(R.id.policyContainer).setOnClickListener(this);
        findViewById(R.id.appLockContainer).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Drawer entries close the start drawer after starting their action; the update and app
        // lock entries leave it as it is.
        switch (id) {
            case R.id.junkContainer:
                openJunkCleaner();
                break;
            case R.id.boostContainer:
                openBoost();
                break;
            case R.id.coolerContainer:
                openCooler();
                break;
            case R.id.statusView:
                openBoost();
                break;
            case R.id.settingsContainer:
                openSettings();
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.feedbackContainer:
                SystemUtils.sendEmail(getApplicationContext(),
                        getResources().getStringArray(R.array.feedback_email),
                        getString(R.string.menu_feedback));
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.rateContainer:
                RatingStarActivity.start(this, 4, "");
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.updateContainer:
                IntentUtils.openMarket(getApplicationContext());
                break;
            case R.id.trafficGuideContainer:
                if (CleanPolicy.isNotAppLockMode()) {
                    openTrafficGuide();
                } else {
                    openWifiTool();
                }
                // Recorded after either branch, so the tip stays hidden from the next onResume on.
                SystemUtils.putBooleanPref(getApplicationContext(), true, "traffic_tip_clicked");
                break;
            case R.id.policyContainer:
                SystemUtils.openUrl(getApplicationContext(), getString(R.string.terms_privacy));
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.appLockContainer:
                openAppLock();
                break;
            default:
                break;
        }
    }

    private void openJunkCleaner() {
        // A recent clean goes straight to the result screen. Otherwise, on Android O and later
        // without usage access, the instructions screen opens instead of the cleaner, and onResume
        // launches the cleaner once access is granted.
        if (CleanPolicy.isRecentlyCleaned(getApplicationContext())) {
            startActivity(new Intent(MainActivity.this, ResultActivity.class));
            AnalyticsUtils.logEvent("CATEGORY_CLICK", "CLICK_JUNK_FILE_TO_RESULT", null);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PermissionChecker.isGranted(this)) {
                awaitingUsagePermission = true;
                AppUsagePermissionInstructionActivity.start(this, AppUsagePermissionInstructionActivity.insideValue, 0);
            } else {
                startActivity(new Intent(MainActivity.this, CleanerActivity.class));
            }
            // Logged as a scan click even when the permission screen is shown instead.
            AnalyticsUtils.logEvent("CATEGORY_CLICK", "CLICK_JUNK_FILE_TO_SCANNING", null);
        }
    }

    private void openTrafficGuide() {
        // The click is logged before the target check, so it counts even when nothing opens.
        AnalyticsUtils.logEvent("CATEGORY_GUIDE", "click_icon", null);
        String target = RemoteConfig.getTargetAppName();
        // An empty target or "app_lock_guide" opens nothing from here.
        if (TextUtils.isEmpty(target) || "app_lock_guide".equals(target)) {
            return;
        }
        Intent securityIntent = AppLaunchUtils.getLaunchIntent(this, target);
        // With no launch intent for the target, AntiVirusActivity receives the package name
        // instead.
        if (securityIntent == null) {
            Intent intent = new Intent(this, AntiVirusActivity.class);
            intent.putExtra("package_name", target);
            startActivity(intent);
        } else {
            startActivity(securityIntent);
        }
    }

    private void openBoost() {
        // Taps on statusView also land here, through onClick.
        if (CleanPolicy.isRecentlyBoosted(getApplicationContext())) {
            startActivity(new Intent(MainActivity.this, BoostResultActivity.class));
            AnalyticsUtils.logEvent("CATEGORY_CLICK", "CLICK_BOOST_TO_RESULT", null);
        } else {
            AnalyticsUtils.logEvent("CATEGORY_CLICK", "CLICK_BOOST_TO_SCANNING", null);
            startActivity(new Intent(MainActivity.this, BoostActivity.class));
        }
    }

    private void openAppLock() {
        // Without a passcode the user goes to AppLockUnlockActivity first; with one, straight to
        // the manager.
        if (AppLockHelper.isPasscodeSet(getApplicationContext())) {
            startActivity(new Intent(MainActivity.this, AppLockManagerActivity.class));
            AnalyticsUtils.logEvent("CATEGORY_CLICK", "CLICK_APP_LOCK_TO_APPS", null);
        } else {
            startActivity(new Intent(MainActivity.this, AppLockUnlockActivity.class));
            AnalyticsUtils.logEvent("CATEGORY_CLICK", "CLICK_APP_LOCK_TO_PASSCODE", null);
        }
    }

    private void openCooler() {
        if (CleanPolicy.isRecentlyCooled(getApplicationContext())) {
            startActivity(new Intent(MainActivity.this, CoolerResultActivity.class));
            AnalyticsUtils.logEvent("CATEGORY_CLICK", "CLICK_COOL", "CLICK_COOL_TO_RESULT");
        } else {
            AnalyticsUtils.logEvent("CATEGORY_CLICK", "CLICK_COOL", "CLICK_COOL_TO_SCANNING");
            startActivity(new Intent(MainActivity.this, CoolerActivity.class));
        }
    }

    private void openSettings() {
        startActivity(new Intent(MainActivity.this, SettingActivity.class));
    }

    private void openWifiTool() {
        if (WifiUtils.isWifiEnabled(getApplicationContext())) {
            startActivity(new Intent(MainActivity.this, WifiScanResultActivity.class));
        } else {
            startActivity(new Intent(MainActivity.this, WifiOffActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a closed drawer lets the activity handle back as
        // usual.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    private void showInterstitialAd() {
        // Opens only an ad already loaded under this id, which KoalaApplication.initAds requests
        // at startup; otherwise nothing is shown.
        if (AdManager.getInstance().isAdReady("native_interstitial_open_self_oid")) {
            AdManager.getInstance().openNativeInterstitial(this, "native_interstitial_open_self_oid");
        }
    }
}
