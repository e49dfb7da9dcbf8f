/*
 * Exercises app lock end to end with Robolectric. The flow covers setting a PIN or pattern from
 * the drawer, picking apps in AppLockManagerActivity and the AppLockService that starts
 * AppLockActivity over a locked app. It also covers the pages shown on that screen with their
 * optimize results, and recovery through the device credential. setUp enables the locker through
 * remote config, clears the unlocked package held by the AppLockManager singleton and installs two
 * launchable apps, so every test starts with nothing unlocked. Helpers start each activity from
 * the intent the app itself queued, wait out the background handler with worker(), and drive the
 * PIN and pattern views by click and touch.
 */
package com.xxx.czean.mazzer.applock;

import android.app.*;
import android.app.usage.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.xinmei.base.utils.HandlerUtils;
import com.xxx.czean.mazzer.MainActivity;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.applock.service.AppLockService;
import com.xxx.czean.mazzer.applock.ui.*;
import com.xxx.czean.mazzer.config.remote.*;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xxx.czean.mazzer.service.MobileInfoObserveService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.CountDownLatch;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static com.xxx.czean.mazzer.device.SystemUtils.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** App lock from the drawer's entry to the lock screen over a locked app. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Both are installed as launchable apps in setUp; NOTES is labelled Notes and is the package
     * every lock screen in these tests is opened for.
     */
    static final String NOTES = "com.example.notes", WHATSAPP = "com.whatsapp";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        putBooleanPref(app, true, "privacy_policy_agreed");
        putStringPref(app, "", "config_url");
        // Config is written before anything reads it; AdManager and AppLockManager are single
        // instances, so an earlier test's leftover ad and unlocked package are cleared here.
        config("{\"locker\":true}");
        AdManager.getInstance().takeAd("applock_oid");
        lm().setUnlockedPackage(null);
        for (String pkg : new String[]{WHATSAPP, NOTES}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            pi.applicationInfo.nonLocalizedLabel = pkg == NOTES ? "Notes" : "WhatsApp";
            shadowOf(app.getPackageManager()).installPackage(pi);
            // The MAIN/LAUNCHER activity puts each package in launcher queries, and the picker
            // list is expected to show both while leaving out this app.
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
        }
    }

    void setPin() {
        // Stores 1234 as the pin passcode, the code every unlock in these tests enters.
        AppLockSettings.savePassword(app, "pin", "1234");
    }

    void config(String json) {
        putStringPref(app, json, "remote_config_json");
        // init rereads the stored JSON, so a config can change mid-test, as the page and ad tests
        // do.
        ScreenConfigManager.init(app);
    }

    static AppLockManager lm() {
        return AppLockManager.getInstance();
    }

    static Activity start(Intent i) throws Exception {
        // Loads the activity class named by the intent's component and builds it with that intent,
        // so extras reach onCreate; a null intent throws here.
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
                .asSubclass(Activity.class), i).setup().get();
        // Runs the main-looper work that is due now, such as posts made during setup.
        idleMainLooper();
        return a;
    }

    static Activity follow(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** The home screen as the launcher's splash opens it. */
    Activity home() throws Exception {
        // Starts MainActivity directly, skipping the splash.
        return start(new Intent(app, MainActivity.class));
    }

    static void assertOpens(Activity from, Class<?> type) {
        // Consumes the next queued start, so two calls check two successive starts.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    static void worker() throws Exception {
        // Posts a countdown behind everything already queued on the background handler and waits
        // up to 5 s; once it runs, the earlier background tasks are done, and the main looper is
        // then idled to run what they posted back.
        CountDownLatch latch = new CountDownLatch(1);
        HandlerUtils.getBackgroundHandler().post(latch::countDown);
        assertTrue(latch.await(5, SECONDS));
        idleMainLooper();
    }

    static boolean hasAd(Activity a, int id) {
        // True when the placeholder's first child is a native ad view; false for an empty
        // placeholder or any other first child.
        return ((ViewGroup) a.findViewById(id)).getChildAt(0) instanceof UnifiedNativeAdView;
    }

    static void pin(Activity a, String digits) {
        // Clicks the key whose tag is each digit in turn; "12341234" enters a code and its
        // confirmation in one call.
        for (char c : digits.toCharArray()) a.findViewById(R.id.pin_lock_view).findViewWithTag("" + c).performClick();
    }

    /** Draws the cells (row * 3 + column) on the pattern view as a finger would. */
    static void draw(Activity a, int... cells) {
        View v = a.findViewById(R.id.pattern_lock_view);
        // Runs cells.length + 1 times: DOWN on the first cell, MOVE on each later one, then UP on
        // the last cell again through Math.min. draw(a, 0, 3, 6, 7, 8) sends DOWN at 0, MOVE at 3,
        // 6, 7 and 8, then UP at 8.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Touches the centre of the cell at column c % 3 and row c / 3; cell 7 lands at 1.5
            // thirds of the width and 2.5 thirds of the height.
            v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                    (c % 3 + 0.5f) * v.getWidth() / 3, (c / 3 + 0.5f) * v.getHeight() / 3, 0));
        }
    }

    static String text(Object in, int id) {
        // Accepts an Activity or a View such as a list row; anything else throws a
        // ClassCastException.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    Intent lockService(boolean started) {
        Intent i;
        // Pops the started or stopped service queue until an AppLockService intent appears,
        // dropping other services on the way, and returns null once the queue is empty. Each call
        // consumes intents, so it finds only starts or stops newer than the last call.
        do i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        while (i != null && !i.getComponent().getClassName().equals(AppLockService.class.getName()));
        return i;
    }

    void lockApps(String... packages) {
        setPin();
        // Writes the passcode, the locked set and the on flag to prefs and also hands the set to
        // the manager, so the stored and in-memory state agree.
        Set<String> set = new HashSet<>(Arrays.asList(packages));
        putStringSetPref(app, set, "app_lock_packages");
        putBooleanPref(app, true, "app_lock_state");
        lm().setLockedPackages(set);
    }

    /** Runs the lock service once with pkg in front; returns the lock screen it started, or null. */
    Intent serviceSees(String pkg) {
        // Adds a foreground event for pkg one second in the past, then creates the service, runs
        // one command and destroys it; older events stay in the shadow, but the newest is for this
        // call's pkg.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        Robolectric.buildService(AppLockService.class).create().startCommand(0, 1).destroy();
        // Reads the application's queue, where the lock screen is expected; null means no lock
        // screen was started.
        return shadowOf(app).getNextStartedActivity();
    }

    Activity lockScreen(int type) throws Exception {
        // Opens the lock screen for NOTES directly with a page type, without going through the
        // service.
        return start(new Intent(app, AppLockActivity.class).putExtra("lock_package_name", NOTES)
                .putExtra("app_lock_guide_type", type));
    }

    @Test
    public void drawerEntrySetsPinTwiceThenOpensPicker() throws Exception {
        Activity main = home();
        // With no passcode saved, the drawer entry opens the passcode setup screen.
        main.findViewById(R.id.appLockContainer).performClick();
        Activity set = follow(main);
        assertTrue(set instanceof AppLockUnlockActivity);
        pin(set, "1234");
        // A confirmation that differs from the first entry shows the mismatch hint and saves
        // nothing.
        pin(set, "1243");
        assertEquals(set.getString(R.string.app_lock_passcode_mismatch), text(set, R.id.passcode_hint_TV));
        assertFalse(AppLockHelper.isPasscodeSet(app));
        // Eight digits enter a fresh 1234 and its confirmation, which saves the pin and opens the
        // picker.
        pin(set, "12341234");
        assertTrue(AppLockSettings.checkPassword(app, "pin", "1234"));
        assertOpens(set, AppLockManagerActivity.class);
        // Once a passcode exists, the same entry goes straight to the picker.
        main.findViewById(R.id.appLockContainer).performClick();
        assertOpens(main, AppLockManagerActivity.class);
    }

    @Test
    public void patternSetupAndWrongPatternOnLockScreen() throws Exception {
        Activity set = start(new Intent(app, AppLockUnlockActivity.class));
        set.findViewById(R.id.passcode_switch_TV).performClick();
        // The switch to the pattern view gets 100 ms to settle before drawing.
        idleMainLooper(100, MILLISECONDS);
        draw(set, 0, 3, 6, 7, 8);
        draw(set, 0, 1, 2);
        assertEquals(set.getString(R.string.app_lock_passcode_mismatch), text(set, R.id.passcode_hint_TV));
        draw(set, 0, 3, 6, 7, 8);
        draw(set, 0, 3, 6, 7, 8);
        // The saved pattern is the drawn cell indices joined, so 0, 3, 6, 7, 8 becomes "03678".
        assertTrue(AppLockSettings.checkPassword(app, "pattern", "03678"));

        Activity lock = lockScreen(5);
        draw(lock, 0, 1, 2, 5, 8);
        assertFalse(lock.isFinishing());
        // Half a second passes after the wrong pattern before the right one is drawn.
        idleMainLooper(500, MILLISECONDS);
        draw(lock, 0, 3, 6, 7, 8);
        assertTrue(lock.isFinishing());
        assertEquals(NOTES, lm().getUnlockedPackage());
    }

    @Test
    public void pickerAsksUsageAccessTogglesAppsAndSavesOnPause() throws Exception {
        setPin();
        // Usage access is denied for this app, so the picker is expected to show its guide dialog.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        String op = AppOpsManager.OPSTR_GET_USAGE_STATS;
        shadowOf(ops).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        Activity main = home();
        main.findViewById(R.id.appLockContainer).performClick();
        ActivityController<AppLockManagerActivity> c = Robolectric.buildActivity(AppLockManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Lets the picker's background load finish, which brings up the guide.
        worker();
        Dialog guide = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) guide).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(c.get()).getNextStartedActivity().getAction());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey")); // leaves the guide overlay
        // Access is granted before resume, and on resume the guide is expected to close.
        shadowOf(ops).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        c.pause().resume();
        assertFalse(guide.isShowing());

        // Recommended header, WhatsApp, other header, Notes; not this app.
        RecyclerView list = c.get().findViewById(R.id.selectRV);
        // Rows 1 and 3 are the two apps; clicking both checks them, and the detail text shows a
        // count of 2.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("WhatsApp", text(list.getChildAt(1), R.id.app_lock_item_label));
        list.getChildAt(1).performClick();
        list.getChildAt(3).performClick();
        assertEquals(app.getString(R.string.apps_locked_for_protection, 2), text(c.get(), R.id.directDetailTV));
        // Closing the picker saves the set, turns the lock on, stamps its enable time and starts
        // AppLockService.
        c.pause().stop().destroy();
        assertEquals(new HashSet<>(Arrays.asList(WHATSAPP, NOTES)), getStringSetPref(app, null, "app_lock_packages"));
        assertTrue(getBooleanPref(app, false, "app_lock_state"));
        assertTrue(getLongPref(app, 0L, "app_lock_enable_time") > 0);
        assertNotNull(lockService(true));

        // Reopened, both saved apps show checked; unchecking both turns app lock off.
        c = Robolectric.buildActivity(AppLockManagerActivity.class).setup();
        worker();
        list = c.get().findViewById(R.id.selectRV);
        for (int i : new int[]{1, 3}) {
            assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.app_lock_item_check)).isChecked());
            list.getChildAt(i).performClick();
        }
        // Pausing with nothing checked turns app lock off and stops the service.
        c.pause();
        assertFalse(getBooleanPref(app, true, "app_lock_state"));
        assertNotNull(lockService(false));
    }

    @Test
    public void pickerLeftBeforeItsListLoadsKeepsTheLocksAndShowsTheGuideOnReturn() throws Exception {
        lockApps(NOTES);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Blocks the background handler for up to 5 s so the picker's list cannot load before the
        // picker is left.
        CountDownLatch hold = new CountDownLatch(1);
        HandlerUtils.getBackgroundHandler().post(() -> {
            try {
                hold.await(5, SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        ActivityController<AppLockManagerActivity> c = Robolectric.buildActivity(AppLockManagerActivity.class).setup();
        // Leaving before the load must leave the saved lock set and flag as they were.
        c.pause().saveInstanceState(new Bundle()).stop();
        assertEquals(Collections.singleton(NOTES), getStringSetPref(app, null, "app_lock_packages"));
        assertTrue(getBooleanPref(app, false, "app_lock_state"));
        // Releases the handler; worker() then waits for the delayed load to finish.
        hold.countDown();
        worker();
        // On return usage access is still denied, so the guide dialog shows.
        c.start().resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serviceLocksWrongPinResetsRightPinUnlocksUntilScreenOff() throws Exception {
        lockApps(WHATSAPP, NOTES);
        Activity lock = start(serviceSees(NOTES));
        assertEquals("Notes", text(lock, R.id.locked_app_name));
        // The app name must sit directly inside the toolbar.
        assertSame(lock.findViewById(R.id.toolbar), lock.findViewById(R.id.locked_app_name).getParent());
        pin(lock, "0000");
        assertFalse(lock.isFinishing());
        // Half a second lets the wrong PIN's reset run before the right one is entered.
        idleMainLooper(500, MILLISECONDS);
        pin(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(NOTES, lm().getUnlockedPackage());
        // Once NOTES is unlocked, the service no longer starts a lock screen for it.
        assertNull(serviceSees(NOTES));

        // WHATSAPP is still locked; backing out of its lock screen sends the user home and
        // finishes.
        Activity other = start(serviceSees(WHATSAPP));
        other.onBackPressed();
        assertTrue(shadowOf(other).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(other.isFinishing());
        // Three fresh lock screens are unlocked with the right PIN; with the unlock above that
        // makes four, yet only three toasts are expected.
        for (int i = 0; i < 3; i++) pin(lockScreen(5), "1234");
        assertEquals("the tip shows at most three times", 3, ShadowToast.shownToastCount());

        // Screen off relocks; user present restarts the service.
        Robolectric.buildService(MobileInfoObserveService.class).create();
        // Screen off is expected to clear the unlocked package and stop the lock service.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleMainLooper();
        assertNull(lm().getUnlockedPackage());
        assertNotNull(lockService(false));
        // Drains every other queued service start so the check after USER_PRESENT finds the start
        // that broadcast caused.
        while (shadowOf(app).getNextStartedService() != null) { }
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleMainLooper();
        assertNotNull(lockService(true));
        // With the unlock cleared, NOTES is locked again.
        assertNotNull(serviceSees(NOTES));
    }

    @Test
    public void pageChoiceFollowsPageTimesThenTheAd() throws Exception {
        lockApps(NOTES);
        // Indexed by type - 1: type 1 pairs with the cooled time, 2 with boosted and 3 with
        // cleaned.
        String[] keys = {"app_lock_cooled_time", "app_lock_boosted_time", "app_lock_cleaned_time"};
        for (int type = 1; type <= 3; type++) {
            // With no recent time stored, types come in the order 1, 2, 3, and each is stamped as
            // just done before the next run.
            assertEquals(type, serviceSees(NOTES).getIntExtra("app_lock_guide_type", 0));
            putLongPref(app, System.currentTimeMillis(), keys[type - 1]);
        }
        // Once all three times are recent and applock_oid has a unit in the config, the next page
        // is type 6; after the looper runs, it is type 4.
        config("{\"naai\":{\"applock_oid\":\"unit-a\"}}");
        assertEquals(6, serviceSees(NOTES).getIntExtra("app_lock_guide_type", 0));
        idleMainLooper();
        assertEquals(4, serviceSees(NOTES).getIntExtra("app_lock_guide_type", 0));
    }

    @Test
    public void lockPageActionsOpenTheirOptimizeResult() throws Exception {
        setPin();
        // Temperature unit 1 is the setting under which the cooling row expects its result in °F.
        putIntPref(app, 1, "USER_SELECT_TEMPARETURE_UNIT");
        config("{\"naai\":{\"applock2_oid\":\"unit-b\"}}");
        // page type, its hint, the time it stores, optimize type, result
        Object[][] pages = {{2, R.id.hintTV, "app_lock_boosted_time", 1, "of memory released"},
                {3, R.id.hintTV, "app_lock_cleaned_time", 2, "of junk cleaned"},
                {1, R.id.temperature_description_TV, "app_lock_cooled_time", 3, "°F"}};
        for (Object[] p : pages) {
            Activity lock = lockScreen((Integer) p[0]);
            // Lets the page load its content in the background before its layout is checked.
            worker();
            assertTrue(lock.findViewById(R.id.contentFL).getHeight() > 0);
            assertTrue(lock.findViewById((Integer) p[1]).isShown());
            lock.findViewById(R.id.actionTV).performClick();
            // The action stamps the page's time pref and starts the optimize screen with the
            // matching type.
            assertTrue(getLongPref(app, 0L, (String) p[2]) > 0);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(p[3], next.getIntExtra("optimize_type", 0));
            Activity result = start(next);
            String shown = text(result, R.id.optimize_result_TV);
            assertTrue(shown.contains((String) p[4]));
            if ("°F".equals(p[4])) { // a 1.0-5.9 °C drop is 1.8-10.6 °F, without the 32 degree offset
                // Keeps only digits and dots, so "5.4°F" parses as 5.4.
                float drop = Float.parseFloat(shown.replaceAll("[^0-9.]", ""));
                assertTrue(drop >= 1.7f && drop < 10.7f);
            }
            assertTrue(hasAd(result, R.id.optimize_ad_placeholder));
        }
        // With no ad units configured, the placeholder still shows but holds no ad.
        config("{}");
        Activity failed = start(new Intent(app, AppLockOptimizeActivity.class).putExtra("optimize_type", 1));
        assertTrue(failed.findViewById(R.id.optimize_ad_placeholder).isShown());
        assertFalse(hasAd(failed, R.id.optimize_ad_placeholder));
        // A type without a page finishes at once and closes cleanly.
        ActivityController<AppLockOptimizeActivity> none = Robolectric.buildActivity(AppLockOptimizeActivity.class,
                new Intent(app, AppLockOptimizeActivity.class).putExtra("optimize_type", 4)).setup();
        assertTrue(none.get().isFinishing());
        none.destroy();
    }

    void forget(Activity lock, int button) {
        // Opens the forget-password dialog from the menu and idles so it shows, then presses the
        // given button and idles again.
        shadowOf(lock).clickMenuItem(R.id.action_forget_password);
        idleMainLooper();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idleMainLooper();
    }

    @Test
    public void forgotPasscodeNeedsTheDeviceCredential() throws Exception {
        setPin();
        Activity lock = lockScreen(5);
        // Without a secure device, neither button starts anything and the lock screen stays open.
        forget(lock, DialogInterface.BUTTON_POSITIVE);
        forget(lock, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(lock.isFinishing());

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            forget(lock, DialogInterface.BUTTON_POSITIVE);
            // The positive button now opens a verify screen that asks the system to confirm the
            // device credential; its result is fed back by hand.
            Activity verify = start(shadowOf(app).getNextStartedActivity());
            Intent confirm = shadowOf(verify).getNextStartedActivity();
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
            shadowOf(verify).receiveResult(confirm, result, null);
            // Cancel keeps the lock screen open; OK finishes it.
            assertEquals(result == Activity.RESULT_OK, lock.isFinishing());
        }
        // After OK, the lock screen opens the passcode setup screen for a new code.
        assertOpens(lock, AppLockUnlockActivity.class);
    }

    @Test
    public void guideDialogsProtectOpensPasscodeScreenThenPicker() throws Exception {
        // A recent latest_cleaned time is stored before the home screen is built; the junk tile
        // then leads to a result screen that shows the guide dialog once it has focus.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("latest_cleaned", System.currentTimeMillis()).apply();
        Activity main = home();
        main.findViewById(R.id.junkContainer).performClick();
        Activity result = follow(main);
        result.onWindowFocusChanged(true);
        idleMainLooper();
        // Without a passcode, the protect button opens passcode setup and leaves the result screen
        // open.
        ShadowDialog.getLatestDialog().findViewById(R.id.app_lock_news_protect_tv).performClick();
        assertOpens(result, AppLockUnlockActivity.class);
        assertFalse(result.isFinishing());
        setPin();
        // With a passcode saved, the same dialog's protect button opens the picker instead.
        showGuideDialog(((FragmentActivity) result).getSupportFragmentManager(), 2);
        idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_lock_news_protect_tv).performClick();
        assertOpens(result, AppLockManagerActivity.class);

        showGuideDialog(((FragmentActivity) main).getSupportFragmentManager(), 1);
        idleMainLooper();
        // The type 1 dialog gets its background work done before its protect button is pressed.
        worker();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_lock_protect_tv).performClick();
        assertOpens(main, AppLockManagerActivity.class);
    }
}
