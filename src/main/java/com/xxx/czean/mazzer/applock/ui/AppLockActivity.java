/*
 * Lock screen shown over a protected app. onCreate reads the stored lock type and the package name
 * from the launching intent, and finishes at once if either is empty. Otherwise it shows the
 * locked app's icon and label, a guide fragment with a matching background, and either a PIN pad
 * or a pattern grid. Finished entries reach the two listener fields, which compare them with
 * AppLockSettings.checkPassword. A match marks the package unlocked in AppLockManager and closes
 * the screen, while a mismatch flags the input and posts a reset task 500 ms later. The
 * forget-password menu opens ForgetPasscodeDialogFragment, whose outcome returns through
 * onPasscodeResult.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.applock.AppLockManager;
import com.xxx.czean.mazzer.applock.AppLockSettings;
import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.device.StatusBarUtil;
import com.xxx.czean.mazzer.device.SystemUtils;

import java.util.List;

public class AppLockActivity extends ToolbarActivity implements ForgetPasscodeDialogFragment.PasscodeResultListener {
    /**
     * Package taken from the "lock_package_name" extra; it feeds the icon and label lookup, the
     * fragment arguments and the unlock record.
     */
    private String lockedPackageName;

    private ViewGroup rootLayout;
    private PinLockView pinLockView;
    private PatternLockView patternLockView;
    private IndicatorDots indicatorDots;
    private ImageView lockedAppIcon;
    private TextView lockedAppName;
    private FrameLayout contentFrame;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lockType = AppLockSettings.getLockType(getApplicationContext());
        lockedPackageName = getIntent().getStringExtra("lock_package_name");
        // A missing extra defaults to 5, the same value start() always passes, which lands in
        // showGuide's default branch (solid background plus NormalFragment).
        int guideType = getIntent().getIntExtra("app_lock_guide_type", 5);
        if (TextUtils.isEmpty(lockType) || TextUtils.isEmpty(lockedPackageName)) {
            finish();
        } else {
            setContentView(R.layout.activity_app_lock);
            fragmentManager = getSupportFragmentManager();
            // Order matters: bindViews looks up the views that showGuide, bindListeners and the
            // show*Lock methods write to.
            bindViews();
            showGuide(guideType);
            bindListeners();
            // Any stored type beginning with "pattern" shows the grid; every other non-empty
            // value, for example "pin", shows the PIN pad.
            if (lockType.startsWith("pattern")) {
                showPatternLock();
            } else {
                showPinLock();
            }
        }
    }

    @Override
    protected boolean isHomeEnabled() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.app_lock_unlock, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_forget_password:
                ForgetPasscodeDialogFragment dialog = new ForgetPasscodeDialogFragment();
                dialog.show(getSupportFragmentManager(), null);
                break;
        }
        // Other items still reach the default handling in super.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPasscodeResult(boolean pass) {
        // Only a passed reset swaps this screen for AppLockUnlockActivity; a failed one leaves
        // the lock showing.
        if (pass) {
            Intent intent = new Intent(this, AppLockUnlockActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void bindViews() {
        lockedAppIcon = findViewById(R.id.locked_app_icon);
        lockedAppName = findViewById(R.id.locked_app_name);
        rootLayout = findViewById(R.id.app_lock_root);
        pinLockView = findViewById(R.id.pin_lock_view);
        indicatorDots = findViewById(R.id.indicator_dots);
        patternLockView = findViewById(R.id.pattern_lock_view);
        // The dots are attached here, so each PIN digit entered is mirrored by the indicator
        // without further wiring.
        pinLockView.attachIndicatorDots(indicatorDots);
        contentFrame = findViewById(R.id.contentFL);
    }

    private void loadLockedAppInfo() {
        PackageManager pm = getPackageManager();
        ApplicationInfo lockedAppInfo = null;
        try {
            // A package that cannot be found throws NameNotFoundException, which is ignored, so
            // the info stays null and the icon and label keep whatever the layout set.
            lockedAppInfo = pm.getApplicationInfo(lockedPackageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (lockedAppInfo != null) {
            Drawable icon = pm.getApplicationIcon(lockedAppInfo);
            String name = pm.getApplicationLabel(lockedAppInfo).toString();
            this.lockedAppIcon.setImageDrawable(icon);
            this.lockedAppName.setText(name);
        }
    }

    private void showGuide(int type) {
        loadLockedAppInfo();
        // Mapping: 1 cool, 2 boost, 3 clean, 4 ad fragment, 6 banner fragment; every other value,
        // including 5, takes the default. Each branch ends in showFragment, so a fragment is
        // always placed.
        switch (type) {
            case 2:
                applyBoostBackground();
                break;
            case 3:
                applyCleanBackground();
                break;
            case 1:
                applyCoolBackground();
                break;
            case 4:
                applyAdBackground();
                break;
            case 6:
                applyBannerBackground();
                break;
            default:
                applyDefaultBackground();
        }
    }

    private void applyDefaultBackground() {
        // The default, ad and banner variants share this solid colour; cool, clean and boost use a
        // gradient and tint the status bar with that gradient's start colour.
        rootLayout.setBackgroundResource(R.color.app_lock_bg);
        StatusBarUtil.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.app_lock_bg));
        showFragment(new NormalFragment());
    }

    private void applyAdBackground() {
        rootLayout.setBackgroundResource(R.color.app_lock_bg);
        StatusBarUtil.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.app_lock_bg));
        showFragment(new ApplockAdFragment());
    }

    private void applyBannerBackground() {
        rootLayout.setBackgroundResource(R.color.app_lock_bg);
        StatusBarUtil.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.app_lock_bg));
        showFragment(new BannerAdFragment());
    }

    private void applyCoolBackground() {
        rootLayout.setBackgroundResource(R.drawable.applock_cool_gradient);
        StatusBarUtil.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.applock_cool_start_color));
        showFragment(new CoolFragment());
    }

    private void applyCleanBackground() {
        rootLayout.setBackgroundResource(R.drawable.applock_clean_gradient);
        StatusBarUtil.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.applock_clean_start_color));
        showFragment(new CleanFragment());
    }

    private void applyBoostBackground() {
        rootLayout.setBackgroundResource(R.drawable.applock_boost_gradient);
        StatusBarUtil.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.applock_boost_start_color));
        showFragment(new BoostFragment());
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Fragments receive the package under "lock_app_package_name", a different key from the
        // intent extra this activity reads.
        Bundle bundle = new Bundle();
        bundle.putString("lock_app_package_name", lockedPackageName);
        fragment.setArguments(bundle);
        // Replaced, so a fragment restored after recreation is not stacked under the new one.
        ft.replace(R.id.contentFL, fragment);
        ft.commit();
        // The frame is made visible only once a fragment has been committed into it.
        contentFrame.setVisibility(View.VISIBLE);
    }

    private void bindListeners() {
        // Both listener fields are initialised when the activity is constructed, so they are
        // non-null by the time onCreate runs.
        pinLockView.setPinLockListener(pinListener);
        patternLockView.addPatternLockListener(patternListener);
    }

    private void showPinLock() {
        // Exactly one input is visible at a time, and the dots follow the PIN pad.
        patternLockView.setVisibility(View.GONE);
        pinLockView.setVisibility(View.VISIBLE);
        indicatorDots.setVisibility(View.VISIBLE);
    }

    private void showPatternLock() {
        patternLockView.setVisibility(View.VISIBLE);
        pinLockView.setVisibility(View.GONE);
        indicatorDots.setVisibility(View.GONE);
    }

    private void onUnlockSuccess() {
        // Tell the user at most three times that apps lock again once the screen turns off.
        int tipCount = SystemUtils.getIntPref(getApplicationContext(), 0, "app_lock_trigger_tip");
        if (tipCount < 3) {
            Toast.makeText(getApplicationContext(), R.string.app_locked_after_screen_off, Toast.LENGTH_SHORT).show();
            SystemUtils.putIntPref(getApplicationContext(), ++tipCount, "app_lock_trigger_tip");
        }
        // The package is recorded as unlocked before the screen closes.
        AppLockManager.getInstance().markUnlocked(lockedPackageName);
        finish();
    }

    private void onPatternWrong() {
        // The grid stays in WRONG mode until patternResetTask clears it.
        patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
        // Any pending reset is removed before posting, so rapid wrong attempts leave a single
        // reset that fires 500 ms after the last one.
        patternLockView.removeCallbacks(patternResetTask);
        patternLockView.postDelayed(patternResetTask, 500);
    }

    private void onPinWrong() {
        // Same single-pending-reset rule as for the pattern; the shake on the dots lasts the same
        // 500 ms as the delay.
        pinLockView.removeCallbacks(pinResetTask);
        pinLockView.postDelayed(pinResetTask, 500);
        YoYo.with(Techniques.Shake).duration(500).playOn(indicatorDots);
    }

    /**
     * Only onComplete checks the entry; the other overrides do nothing.
     */
    private PinLockListener pinListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            // The PIN is checked under type "pin"; the pattern listener uses "pattern".
            if (AppLockSettings.checkPassword(getApplicationContext(), "pin", pin)) {
                onUnlockSuccess();
            } else {
                onPinWrong();
            }
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {

        }

        @Override
        public void onEmpty() {

        }
    };

    private PatternLockViewListener patternListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {

        }

        @Override
        public void onComplete(List<PatternLockView.Dot> dots) {
            // The dot list is turned into a string by the library so it can be compared with the
            // stored pattern.
            String pattern = PatternLockUtils.patternToString(patternLockView, dots);
            if (AppLockSettings.checkPassword(getApplicationContext(), "pattern", pattern)) {
                onUnlockSuccess();
            } else {
                onPatternWrong();
            }
        }

        @Override
        public void onCleared() {

        }
    };

    /**
     * Posted through the view, so the reset runs on the UI thread and clears the entered digits
     * for the next try.
     */
    private Runnable pinResetTask = new Runnable() {
        @Override
        public void run() {
            pinLockView.resetPinLockView();
        }
    };

    /**
     * Clears the drawn pattern, which also ends the WRONG display set in onPatternWrong.
     */
    private Runnable patternResetTask = new Runnable() {
        @Override
        public void run() {
            patternLockView.clearPattern();
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be launched from a non-activity context such as a service;
     * the guide type is fixed at 5.
     */
    public static void start(Context context, String packageName) {
        Intent intent = new Intent(context, AppLockActivity.class);
        intent.putExtra("lock_package_name", packageName);
        intent.putExtra("app_lock_guide_type", 5);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never simply closes the lock screen;
        // AppLockSettings.returnToHome handles it instead.
        AppLockSettings.returnToHome(this);
    }
}
