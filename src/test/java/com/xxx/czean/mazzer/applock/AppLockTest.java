package com.xxx.czean.mazzer.applock;

import android.app.*;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.*;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.xinmei.base.utils.HandlerUtils;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.applock.service.AppLockService;
import com.xxx.czean.mazzer.applock.ui.*;
import com.xxx.czean.mazzer.config.remote.ScreenConfigManager;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xxx.czean.mazzer.result.BaseResultActivity;
import com.xxx.czean.mazzer.service.MobileInfoObserveService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: app lock from the drawer's entry to the lock screen over a locked app. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    static final String NOTES = "com.example.notes", WHATSAPP = "com.whatsapp";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SystemUtils.putBooleanPref(app, true, "privacy_policy_agreed");
        SystemUtils.putStringPref(app, "", "config_url");
        config("{\"locker\":true}");
        AdManager.getInstance().takeAd("applock_oid");
        AppLockManager.getInstance().setUnlockedPackage(null);
        AppLockManager.getInstance().setLockedPackages(Collections.<String>emptySet());
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4L << 30;
        mi.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        for (String pkg : new String[]{WHATSAPP, NOTES}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            pi.applicationInfo.nonLocalizedLabel = pkg.equals(NOTES) ? "Notes" : "WhatsApp";
            shadowOf(app.getPackageManager()).installPackage(pi);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
        }
    }

    void config(String json) {
        SystemUtils.putStringPref(app, json, "remote_config_json");
        ScreenConfigManager.init(app);
    }

    /** AppStart's launch / follow / start (package-private there). */
    static Activity appStart(String method, Object... args) throws Exception {
        for (Method m : Class.forName("com.xxx.czean.mazzer.AppStart").getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return (Activity) m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Activity follow(Activity from) throws Exception {
        return appStart("follow", from);
    }

    static Activity start(Intent intent) throws Exception {
        return appStart("start", Class.forName(intent.getComponent().getClassName()), intent);
    }

    static void worker() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        HandlerUtils.getBackgroundHandler().post(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    static void pin(Activity a, String digits) {
        View pad = a.findViewById(R.id.pin_lock_view);
        for (char c : digits.toCharArray()) pad.findViewWithTag(String.valueOf(c)).performClick();
    }

    /** Draws the cells (row * 3 + column) on the pattern view as a finger would. */
    static void draw(Activity a, int... cells) {
        View v = a.findViewById(R.id.pattern_lock_view);
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                    (c % 3 + 0.5f) * v.getWidth() / 3, (c / 3 + 0.5f) * v.getHeight() / 3, 0));
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String name(Intent i) {
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Takes started (or stopped) services off the list up to the app lock service; null if none. */
    Intent lockService(boolean started) {
        Intent i;
        do i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        while (i != null && !AppLockService.class.getName().equals(name(i)));
        return i;
    }

    void lockApps(String... packages) {
        Set<String> set = new HashSet<>(Arrays.asList(packages));
        SystemUtils.putStringSetPref(app, set, "app_lock_packages");
        SystemUtils.putBooleanPref(app, true, "app_lock_state");
        AppLockManager.getInstance().setLockedPackages(set);
    }

    /** The lock service runs once while {@code pkg} is in front; returns the lock screen it opened, if any. */
    Intent serviceSees(String pkg) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        Robolectric.buildService(AppLockService.class).create().startCommand(0, 1).destroy();
        return shadowOf(app).getNextStartedActivity();
    }

    Activity lockScreen(int type) throws Exception {
        return start(new Intent(app, AppLockActivity.class).putExtra("lock_package_name", NOTES)
                .putExtra("app_lock_guide_type", type));
    }

    @Test
    public void drawerEntrySetsPinTwiceThenOpensPicker() throws Exception {
        Activity main = follow(appStart("launch"));
        main.findViewById(R.id.appLockContainer).performClick();
        Activity set = follow(main);
        assertTrue(set instanceof AppLockUnlockActivity);
        pin(set, "1234");
        assertEquals(set.getString(R.string.app_lock_confirm_pin), text(set, R.id.passcode_hint_TV));
        pin(set, "1243");
        assertEquals(set.getString(R.string.app_lock_passcode_mismatch), text(set, R.id.passcode_hint_TV));
        assertFalse(AppLockHelper.isPasscodeSet(app));
        pin(set, "1234");
        pin(set, "1234");
        assertTrue(AppLockHelper.isPasscodeSet(app));
        assertTrue(AppLockSettings.checkPassword(app, "pin", "1234"));
        assertFalse(AppLockSettings.checkPassword(app, "pin", "0000"));
        assertTrue(follow(set) instanceof AppLockManagerActivity);

        main.findViewById(R.id.appLockContainer).performClick();
        assertEquals(AppLockManagerActivity.class.getName(), name(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void patternSetupAndWrongPatternOnLockScreen() throws Exception {
        Activity set = start(new Intent(app, AppLockUnlockActivity.class));
        set.findViewById(R.id.passcode_switch_TV).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        draw(set, 0, 3, 6, 7, 8);
        draw(set, 0, 1, 2);
        assertEquals(set.getString(R.string.app_lock_passcode_mismatch), text(set, R.id.passcode_hint_TV));
        draw(set, 0, 3, 6, 7, 8);
        draw(set, 0, 3, 6, 7, 8);
        assertTrue(AppLockSettings.checkPassword(app, "pattern", "03678"));
        assertFalse(AppLockSettings.checkPassword(app, "pin", "03678"));
        assertTrue(set.isFinishing());

        Activity lock = lockScreen(5);
        assertEquals(View.GONE, lock.findViewById(R.id.pin_lock_view).getVisibility());
        draw(lock, 0, 1, 2, 5, 8);
        assertFalse(lock.isFinishing());
        assertNull(AppLockManager.getInstance().getUnlockedPackage());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        draw(lock, 0, 3, 6, 7, 8);
        assertTrue(lock.isFinishing());
        assertEquals(NOTES, AppLockManager.getInstance().getUnlockedPackage());
    }

    @Test
    public void pickerAsksUsageAccessTogglesAppsAndSavesOnPause() throws Exception {
        AppLockSettings.savePassword(app, "pin", "1234");
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        Activity main = follow(appStart("launch"));
        main.findViewById(R.id.appLockContainer).performClick();
        ActivityController<AppLockManagerActivity> c = Robolectric.buildActivity(AppLockManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        worker();
        AppLockManagerActivity picker = c.get();
        Dialog guide = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) guide).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(picker).getNextStartedActivity().getAction());
        assertTrue(guide.isShowing());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        c.pause().resume();
        assertFalse(guide.isShowing());

        // Recommended header, WhatsApp, other header, Notes, this app.
        RecyclerView list = picker.findViewById(R.id.selectRV);
        assertEquals(picker.getString(R.string.app_lock_category_recommend), ((TextView) list.getChildAt(0)
                .findViewById(R.id.app_lock_category_title)).getText());
        assertEquals("WhatsApp", ((TextView) list.getChildAt(1).findViewById(R.id.app_lock_item_label)).getText());
        assertEquals("Notes", ((TextView) list.getChildAt(3).findViewById(R.id.app_lock_item_label)).getText());
        list.getChildAt(1).performClick();
        list.getChildAt(3).performClick();
        assertEquals(picker.getString(R.string.apps_locked_for_protection, 2), text(picker, R.id.directDetailTV));
        c.pause();
        assertEquals(new HashSet<>(Arrays.asList(WHATSAPP, NOTES)), SystemUtils.getStringSetPref(app, null, "app_lock_packages"));
        assertTrue(SystemUtils.getBooleanPref(app, false, "app_lock_state"));
        long enabled = SystemUtils.getLongPref(app, 0L, "app_lock_enable_time");
        assertTrue(enabled > 0);
        assertNotNull(lockService(true));
        c.stop().destroy();

        // Reopened, both saved apps show checked; unchecking both turns app lock off.
        ActivityController<AppLockManagerActivity> c2 = Robolectric.buildActivity(AppLockManagerActivity.class).setup();
        worker();
        list = c2.get().findViewById(R.id.selectRV);
        for (int i : new int[]{1, 3}) {
            assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.app_lock_item_check)).isChecked());
            list.getChildAt(i).performClick();
        }
        c2.pause();
        assertFalse(SystemUtils.getBooleanPref(app, true, "app_lock_state"));
        assertNotNull(lockService(false));
        assertEquals(enabled, SystemUtils.getLongPref(app, 0L, "app_lock_enable_time"));
    }

    @Test
    public void serviceLocksForegroundAppWrongPinShakesRightPinUnlocks() throws Exception {
        AppLockSettings.savePassword(app, "pin", "1234");
        lockApps(WHATSAPP, NOTES);
        assertNull(serviceSees("com.other.app"));
        Activity lock = start(serviceSees(NOTES));
        assertEquals("Notes", text(lock, R.id.locked_app_name));
        pin(lock, "0000");
        assertFalse(lock.isFinishing());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        pin(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(NOTES, AppLockManager.getInstance().getUnlockedPackage());
        assertEquals(app.getString(R.string.app_locked_after_screen_off), ShadowToast.getTextOfLatestToast());

        Activity other = start(serviceSees(WHATSAPP));
        other.onBackPressed();
        assertTrue(shadowOf(other).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(other.isFinishing());
    }

    @Test
    public void screenOffRelocksAndUserPresentRestartsService() throws Exception {
        AppLockSettings.savePassword(app, "pin", "1234");
        lockApps(NOTES);
        pin(start(serviceSees(NOTES)), "1234");
        assertNull(serviceSees(NOTES));

        Robolectric.buildService(MobileInfoObserveService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(AppLockManager.getInstance().getUnlockedPackage());
        assertNotNull(lockService(false));
        while (shadowOf(app).getNextStartedService() != null) { }
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertNotNull(lockService(true));
        assertNotNull(serviceSees(NOTES));
    }

    @Test
    public void unlockTipShowsAtMostThreeTimes() throws Exception {
        AppLockSettings.savePassword(app, "pin", "1234");
        for (int i = 0; i < 4; i++) pin(lockScreen(5), "1234");
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void pageChoiceFollowsPageTimesThenTheAd() throws Exception {
        AppLockSettings.savePassword(app, "pin", "1234");
        lockApps(NOTES);
        String[] keys = {"app_lock_cooled_time", "app_lock_boosted_time", "app_lock_cleaned_time"};
        for (int type = 1; type <= 3; type++) {
            assertEquals(type, serviceSees(NOTES).getIntExtra("app_lock_guide_type", 0));
            SystemUtils.putLongPref(app, System.currentTimeMillis(), keys[type - 1]);
        }
        assertEquals(6, serviceSees(NOTES).getIntExtra("app_lock_guide_type", 0));
        config("{\"naai\":{\"applock_oid\":\"unit-a\"}}");
        AdManager.getInstance().loadNativeAd("applock_oid", null);
        ShadowLooper.idleMainLooper();
        Intent withAd = serviceSees(NOTES);
        assertEquals(4, withAd.getIntExtra("app_lock_guide_type", 0));
        Activity lock = start(withAd);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(((ViewGroup) lock.findViewById(R.id.fl_adplaceholder)).getChildAt(0) instanceof UnifiedNativeAdView);
    }

    @Test
    public void lockPageActionsOpenTheirOptimizeResult() throws Exception {
        AppLockSettings.savePassword(app, "pin", "1234");
        SystemUtils.putIntPref(app, 1, "USER_SELECT_TEMPARETURE_UNIT");
        config("{\"naai\":{\"applock2_oid\":\"unit-b\"}}");
        // lock page type, its hint, the time it stores, optimize type, result text
        Object[][] pages = {{2, R.id.hintTV, "app_lock_boosted_time", 1, "of memory released"},
                {3, R.id.hintTV, "app_lock_cleaned_time", 2, "of junk cleaned"},
                {1, R.id.temperature_description_TV, "app_lock_cooled_time", 3, "°F"}};
        for (Object[] p : pages) {
            Activity lock = lockScreen((Integer) p[0]);
            worker();
            assertTrue(lock.findViewById(R.id.contentFL).getHeight() > 0);
            assertEquals(View.VISIBLE, lock.findViewById((Integer) p[1]).getVisibility());
            lock.findViewById(R.id.actionTV).performClick();
            assertTrue(SystemUtils.getLongPref(app, 0L, (String) p[2]) > 0);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(p[3], next.getIntExtra("optimize_type", 0));
            Activity result = start(next);
            String shown = text(result, R.id.optimize_result_TV);
            assertEquals(View.VISIBLE, result.findViewById(R.id.optimize_result_TV).getVisibility());
            assertTrue(shown, shown.contains((String) p[4]) && !shown.startsWith("0 B"));
            assertTrue(((ViewGroup) result.findViewById(R.id.optimize_ad_placeholder)).getChildAt(0) instanceof UnifiedNativeAdView);
        }
        assertTrue(text(lockScreen(1), R.id.temperature_description_TV).contains("°F"));

        config("{}");
        Activity failed = start(new Intent(app, AppLockOptimizeActivity.class).putExtra("optimize_type", 1));
        ViewGroup banner = failed.findViewById(R.id.optimize_ad_placeholder);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(banner.getChildAt(0) instanceof UnifiedNativeAdView);
    }

    void forget(Activity lock, int button) {
        shadowOf(lock).clickMenuItem(R.id.action_forget_password);
        ShadowLooper.idleMainLooper();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void forgotPasscodeNeedsTheDeviceCredential() throws Exception {
        AppLockSettings.savePassword(app, "pin", "1234");
        Activity lock = lockScreen(5);
        forget(lock, DialogInterface.BUTTON_POSITIVE);
        forget(lock, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(lock.isFinishing());

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            forget(lock, DialogInterface.BUTTON_POSITIVE);
            Activity verify = start(shadowOf(app).getNextStartedActivity());
            Intent confirm = shadowOf(verify).getNextStartedActivity();
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
            shadowOf(verify).receiveResult(confirm, result, null);
            assertTrue(verify.isFinishing());
            assertEquals(result == Activity.RESULT_OK, lock.isFinishing());
        }
        assertEquals(AppLockUnlockActivity.class.getName(), name(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void guideDialogsProtectOpensPicker() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("latest_cleaned", System.currentTimeMillis()).apply();
        Activity main = follow(appStart("launch"));
        main.findViewById(R.id.junkContainer).performClick();
        Activity result = follow(main);
        assertTrue(result instanceof BaseResultActivity);
        result.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_lock_news_protect_tv).performClick();
        assertEquals(AppLockManagerActivity.class.getName(), name(shadowOf(result).getNextStartedActivity()));
        assertFalse(result.isFinishing());

        SystemUtils.showGuideDialog(((FragmentActivity) main).getSupportFragmentManager(), 1);
        ShadowLooper.idleMainLooper();
        worker();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_lock_protect_tv).performClick();
        assertEquals(AppLockManagerActivity.class.getName(), name(shadowOf(main).getNextStartedActivity()));

        SystemUtils.putBooleanPref(app, true, "app_lock_state");
        assertFalse(SystemUtils.showAppLockGuideIfNeeded(((FragmentActivity) main).getSupportFragmentManager(), app));
    }
}
