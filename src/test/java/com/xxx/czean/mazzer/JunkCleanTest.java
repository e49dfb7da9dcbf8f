/*
 * Robolectric tests for junk cleaning, the usage-access permission guide, the result screen's ad
 * and prompt flow, and GuideWindowActivity. Each test starts from the state set in setUp: privacy
 * agreed, an empty remote config, and the AdManager singleton's entries for both ad ids taken.
 * Helpers launch the home screen, switch usage access, fake installed apps with cache sizes and
 * files on storage, and pull started intents or added windows out of Robolectric shadows. Timed
 * flows are driven by idling the main looper for fixed spans, so the asserted state depends on
 * those delays.
 */
package com.xxx.czean.mazzer;

import android.app.*;
import android.app.usage.*;
import android.content.*;
import android.content.pm.*;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.xxx.czean.mazzer.config.remote.ScreenConfigManager;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.*;
import com.xxx.czean.mazzer.service.BoostService;
import com.xyz.permission.guide.PermissionGuideOverlay;
import com.xyz.permission.guide.ui.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Junk clean, usage-access guide, result flow, GuideWindowActivity. */
@RunWith(RobolectricTestRunner.class)
public class JunkCleanTest {
    /**
     * Ad id for the native ad that resultAdWithoutIconShowsAndIsDestroyedWithTheScreen loads and
     * setUp resets.
     */
    private static final String AD = "cleaner_oid";
    /**
     * Ad id for the interstitial shown after the result animation, also named in the remote config
     * of several tests.
     */
    private static final String INT_AD = "opt_cleaner_native_interstitial_oid";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With consent already stored, AppStart.launch leads to the home screen rather than the
        // privacy screen.
        SystemUtils.putBooleanPref(app, true, "privacy_policy_agreed");
        SystemUtils.putStringPref(app, "", "config_url");
        config("{}");
        // AdManager is a singleton shared across tests, so an ad or pending callback left by an
        // earlier test is taken for both ids here.
        for (String oid : new String[]{AD, INT_AD}) {
            AdManager.getInstance().takeAd(oid);
            AdManager.getInstance().takePendingCallback(oid);
        }
    }

    private void config(String json) {
        // The JSON is written before init, so ScreenConfigManager is initialised after the pref
        // holds it.
        SystemUtils.putStringPref(app, json, "remote_config_json");
        ScreenConfigManager.init(app);
    }

    private void usageAccess(boolean on) {
        // Sets the usage-stats app op for this app's own uid and package; off means MODE_IGNORED,
        // not MODE_DEFAULT.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private ActivityController<MainActivity> home() throws Exception {
        // Builds MainActivity from the intent that the launched start screen fired, then runs it
        // through setup.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(AppStart.launch()).getNextStartedActivity()).setup();
    }

    /**
     * Polls up to 200 times, sleeping 20 ms and then idling the main looper each round, so about 4
     * s at most; the final assert fails the test if the condition never came true.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++, ShadowLooper.idleMainLooper()) {
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private static Intent started(Activity from, Class<?> type) {
        // Started intents are consumed in order, and those for other classes are dropped on the
        // way.
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null && !type.getName().equals(i.getComponent().getClassName())) {
        }
        // Null when no started activity of that class remains in the queue.
        return i;
    }

    private String named(int res) {
        // Formats a string resource with the app name as its single argument.
        return app.getString(res, app.getString(R.string.app_name));
    }

    private List<View> windows() {
        // Views added to the window manager in order of addition, so the last is the newest
        // overlay.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View last() {
        return windows().get(windows().size() - 1);
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ResultActivity result(Intent intent) {
        // Also reports window focus, which the result screen receives once it is actually shown.
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    @Test
    public void junkTileWithoutUsageAccessGuidesToSettingsThenOpensCleaner() throws Exception {
        usageAccess(false);
        ActivityController<MainActivity> main = home();
        main.get().findViewById(R.id.junkContainer).performClick();
        // A tap from the home tile opens the instruction screen with launch_way "inside".
        Intent guide = started(main.get(), AppUsagePermissionInstructionActivity.class);
        assertEquals("inside", guide.getStringExtra("launch_way"));
        // Main is paused and stopped as it would be while the user is away in system settings.
        main.pause().stop();

        Activity instructions = AppStart.start(AppUsagePermissionInstructionActivity.class, guide);
        assertEquals(named(R.string.request_permission_for_lock), text(instructions, R.id.permission_require_des_TV));
        instructions.findViewById(R.id.permission_require_allow_TV).performClick();
        assertTrue(instructions.isFinishing());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(instructions).getNextStartedActivity().getAction());

        // After the settings screen opens, a guide overlay is added as the newest window.
        View overlay = last();
        assertEquals(named(R.string.usage_permission_guide), ((TextView) overlay.findViewById(R.id.guideTV)).getText().toString());
        LottieAnimationView animation = overlay.findViewById(R.id.usageIV);
        // The animation must have started before the overlay is dismissed.
        waitFor(() -> animation.getProgress() > 0);
        // The home-key close-system-dialogs broadcast must remove the overlay window.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
        assertFalse(windows().contains(overlay));

        usageAccess(true);
        // Returning with access granted continues straight to the cleaner.
        main.restart().start().resume();
        assertNotNull(started(main.get(), CleanerActivity.class));

        // Turned, the screen still holds one instruction page.
        AppUsagePermissionInstructionActivity turned = Robolectric.buildActivity(AppUsagePermissionInstructionActivity.class, guide)
                .setup().recreate().get();
        // Recreating the activity must not add a second copy of its fragment.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void overlayClosesOnBackAndTouchAndFallsBackToActivity() throws Exception {
        PermissionGuideOverlay.showOverlay(app, "guide");
        View overlay = last();
        ShadowLooper.idleMainLooper();
        // The back key dismisses the overlay.
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse("back", windows().contains(overlay));

        PermissionGuideOverlay.showOverlay(app, "guide");
        overlay = last();
        // A touch anywhere on the overlay dismisses it too.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse("touch", windows().contains(overlay));

        // No overlay permission: the window is refused, the guide opens as a screen.
        Context refusing = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Every WindowManager call through this context throws BadTokenException, as
                // adding a window does without overlay permission.
                return !WINDOW_SERVICE.equals(name) ? super.getSystemService(name) : Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                        new Class<?>[]{WindowManager.class}, (proxy, m, a) -> { throw new WindowManager.BadTokenException("denied"); });
            }
        };
        PermissionGuideOverlay.showOverlay(refusing, "guide");
        // The fallback screen is not started at once.
        assertNull(shadowOf(app).getNextStartedActivity());
        // It starts only after the main looper has run 1000 ms.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Activity guide = AppStart.start(PermissionGuideActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guideTV).getVisibility());
        ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void outsideGuideFromScanScreenShowsAtMostOnceADay() throws Exception {
        usageAccess(false);
        // Binding BoostService returns the service's own binder, so the boost screen can connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoostService.class),
                Robolectric.buildService(BoostService.class).create().get().onBind(new Intent()));
        Activity main = home().get();
        main.findViewById(R.id.boostContainer).performClick();
        Intent boost = started(main, BoostActivity.class);
        Intent guide = started(AppStart.start(BoostActivity.class, boost), AppUsagePermissionInstructionActivity.class);
        // Opened from the scan screen, the guide carries launch_way "outside".
        assertEquals("outside", guide.getStringExtra("launch_way"));

        // A second visit on the same day does not show the guide again.
        assertNull(started(AppStart.start(BoostActivity.class, boost), AppUsagePermissionInstructionActivity.class));
        // Moving the last guide time 25 hours back, past a full day, lets it show once more.
        SystemUtils.putLongPref(app, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25), "usage_permission_guide");
        assertNotNull(started(AppStart.start(BoostActivity.class, boost), AppUsagePermissionInstructionActivity.class));
    }

    private void installWithCache(String pkg, long cacheBytes) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A negative size installs the app with no StorageStats at all, unlike 0, which registers
        // an empty cache.
        if (cacheBytes >= 0) {
            // The StorageStats constructor and its cacheBytes field are reached through reflection
            // to build stats with a chosen cache size.
            StorageStats stats = StorageStats.class.getDeclaredConstructor().newInstance();
            Field cache = StorageStats.class.getDeclaredField("cacheBytes");
            cache.setAccessible(true);
            cache.setLong(stats, cacheBytes);
            shadowOf((StorageStatsManager) app.getSystemService(Context.STORAGE_STATS_SERVICE))
                    .addStorageStats(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle(), stats);
        }
    }

    private static File write(File dir, int bytes) throws IOException {
        dir.mkdirs();
        // Writes a zero-filled file named "f" of the given length and returns it; callers use its
        // parent as a data folder.
        return Files.write(new File(dir, "f").toPath(), new byte[bytes]).toFile();
    }

    private CleanerActivity scanned(Activity main) throws Exception {
        main.findViewById(R.id.junkContainer).performClick();
        CleanerActivity cleaner = AppStart.start(CleanerActivity.class, started(main, CleanerActivity.class));
        // The clean button becomes enabled once scanning ends, which is what the wait relies on.
        waitFor(() -> cleaner.findViewById(R.id.cleanerBtn).isEnabled());
        return cleaner;
    }

    @Test
    public void cleanerMeasuresAppCachesCleansOwnJunkAndShowsResultFlow() throws Exception {
        usageAccess(true);
        config("{\"naai\":{\"" + INT_AD + "\":\"\"}}");
        installWithCache("com.app.one", 3000000);
        installWithCache("com.app.two", 2000000);
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data");
        // This folder belongs to an installed package, so it is not a leftover and must survive
        // cleaning.
        File kept = write(new File(data, "com.app.one"), 700);
        // No package com.gone.app is installed, so its 5000-byte folder counts as a leftover.
        File leftover = write(new File(data, "com.gone.app"), 5000).getParentFile();
        write(app.getCacheDir(), 1000);
        Activity main = home().get();

        CleanerActivity cleaner = scanned(main);
        // 3000000 + 2000000 cache bytes = 5000000, and 5000000 / 1048576 is about 4.77, shown as
        // 4.8 MB.
        assertEquals("4.8 MB", text(cleaner, R.id.cleanerTotalTV));
        assertEquals("App caches (2 apps): 4.8 MB", text(cleaner, R.id.cleanerAppCacheTV));
        // 5000 / 1024 is about 4.88, shown as 4.9 KB.
        assertEquals("Leftover folders (1): 4.9 KB", text(cleaner, R.id.cleanerLeftoverTV));
        cleaner.findViewById(R.id.cleanerBtn).performClick();
        waitFor(cleaner::isFinishing);
        Intent done = started(cleaner, ResultActivity.class);
        // The reported freed size is 6000, the 5000-byte leftover plus the 1000-byte own cache
        // file; other apps' caches are not in it.
        assertEquals(6000L, done.getLongExtra("result", 0));
        assertFalse(leftover.exists());
        assertTrue(kept.exists());
        assertEquals(0, app.getCacheDir().list().length);
        assertTrue(CleanPolicy.isRecentlyCleaned(app));

        ResultActivity result = result(done);
        // 6000 / 1024 is about 5.86, shown as 5.9 KB.
        assertEquals("5.9", text(result, R.id.doneValueTV));
        assertEquals("KB", text(result, R.id.doneUnitTV));
        // After 4000 ms the result view gives way to the prompt flow.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        View flow = result.findViewById(R.id.resultFlowContainer);
        assertEquals(View.GONE, result.findViewById(R.id.resultContainer).getVisibility());
        assertNotNull(flow.findViewById(R.id.flowBoostCard));
        assertNotNull(flow.findViewById(R.id.flowCoolCard));
        // The flow offers boost and cool cards but no clean card, since cleaning just happened.
        assertNull(flow.findViewById(R.id.flowCleanCard));
        assertEquals(app.getString(R.string.app_name), ((TextView) flow.findViewById(R.id.titleTV)).getText().toString());

        main.findViewById(R.id.junkContainer).performClick();
        // A junk tap right after a clean goes straight to the result screen, without a freed size.
        assertFalse(started(main, ResultActivity.class).hasExtra("result"));
    }

    @Test
    public void deviceWithoutCachesAndAnOldCleanScanAgain() throws Exception {
        usageAccess(true);
        // One app reports a zero cache and the other reports no stats, so neither adds to the
        // app-cache count.
        installWithCache("com.app.empty", 0);
        installWithCache("com.app.hidden", -1);
        // The last clean is RECENT_INTERVAL_MS plus 1000 ms ago, just outside the recent window,
        // so the tile scans again.
        prefs().putLong(CleanPolicy.KEY_LATEST_CLEANED, System.currentTimeMillis() - CleanPolicy.RECENT_INTERVAL_MS - 1000).commit();
        CleanerActivity cleaner = scanned(home().get());
        assertEquals("App caches (0 apps): 0 B", text(cleaner, R.id.cleanerAppCacheTV));
        assertEquals("Leftover folders (0): 0 B", text(cleaner, R.id.cleanerLeftoverTV));
        assertEquals("0 B", text(cleaner, R.id.cleanerTotalTV));
    }

    /** After the done animation the interstitial opens; its close continues to the prompt. */
    private void interstitialThenPrompt() throws Exception {
        // 2048 bytes is exactly 2 KB, the size the prompt shows later.
        ResultActivity result = result(new Intent(app, ResultActivity.class).putExtra("result", 2048L));
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        Activity ad = AppStart.start(AdmobNativeInterstitialAdActivity.class, started(result, AdmobNativeInterstitialAdActivity.class));
        // The flow stays hidden while the interstitial is up.
        assertEquals(View.GONE, result.findViewById(R.id.resultFlowContainer).getVisibility());
        ad.findViewById(R.id.close_interstitial_btn).performClick();
        // Closing the ad and idling 2000 ms brings up the flow with its clean card.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, result.findViewById(R.id.resultFlowContainer).getVisibility());
        assertNotNull(result.findViewById(R.id.flowCleanCard));
        assertEquals("2 KB", text(result, R.id.resultFlowInfoSizeTV));
    }

    @Test
    public void interstitialOpensAndItsCloseContinuesToThePrompt() throws Exception {
        interstitialThenPrompt();
    }

    @Test
    public void closeReachesTheNewScreenWhenAnEarlierScreenLeftTheAdCached() throws Exception {
        // An earlier result screen destroyed right after setup leaves the interstitial ready in
        // the shared AdManager.
        Robolectric.buildActivity(ResultActivity.class, new Intent(app, ResultActivity.class)).setup().destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(AdManager.getInstance().isAdReady(INT_AD));
        // The new screen must still receive the close of that cached ad.
        interstitialThenPrompt();
    }

    @Test
    public void withoutAnyAdTheResultStillShows() throws Exception {
        usageAccess(true);
        config("{\"naai\":{\"" + AD + "\":\"\",\"" + INT_AD + "\":\"\"}}");
        long now = System.currentTimeMillis();
        // All three timestamps set to now, so every screen counts as already optimised.
        prefs().putLong(CleanPolicy.KEY_LATEST_CLEANED, now).putLong(CleanPolicy.KEY_LATEST_BOOSTED, now).putLong(CleanPolicy.KEY_LATEST_COOLED, now).commit();
        ResultActivity result = result(new Intent(app, ResultActivity.class));
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, result.findViewById(R.id.resultContainer).getVisibility());
        assertEquals(app.getString(R.string.screens_already_optimized), text(result, R.id.resultHintTV));
        // No interstitial is started, yet the result container stays visible.
        assertNull(started(result, AdmobNativeInterstitialAdActivity.class));
    }

    @Test
    public void resultAdWithoutIconShowsAndIsDestroyedWithTheScreen() throws Exception {
        usageAccess(true);
        config("{\"naai\":{\"" + INT_AD + "\":\"\"}}");
        long now = System.currentTimeMillis();
        prefs().putLong(CleanPolicy.KEY_LATEST_CLEANED, now).putLong(CleanPolicy.KEY_LATEST_BOOSTED, now).putLong(CleanPolicy.KEY_LATEST_COOLED, now).commit();
        ConfigAdsTest.Rec rec = new ConfigAdsTest.Rec();
        AdManager.getInstance().loadNativeAd(AD, rec);
        ShadowLooper.idleMainLooper();
        // The loaded ad's icon is removed so the screen must handle an ad without one.
        ReflectionHelpers.setField(rec.ad, "icon", null);
        ActivityController<ResultActivity> c = Robolectric.buildActivity(ResultActivity.class, new Intent(app, ResultActivity.class)).setup().windowFocusChanged(true);
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        View ad = ((ViewGroup) c.get().findViewById(R.id.fl_adplaceholder)).getChildAt(0);
        // A missing icon is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, ad.findViewById(R.id.iconIV).getVisibility());
        c.pause().stop().destroy();
        ad.findViewById(R.id.callToActionBtn).performClick();
        // After the screen is destroyed, a tap on the ad's button is not recorded as a click.
        assertFalse(rec.log.contains("clicked"));
    }

    private Activity guideWindow(Intent extras) {
        // The given extras are copied onto an explicit intent for GuideWindowActivity.
        return Robolectric.buildActivity(GuideWindowActivity.class, new Intent(app, GuideWindowActivity.class).putExtras(extras))
                .setup().get();
    }

    @Test
    public void guideWindowShowsGivenLayoutAndCloses() {
        // The layout to show is passed as a resource id in view_res_id.
        Intent layout = new Intent().putExtra("view_res_id", R.layout.layout_guide_usage_access);
        Activity guide = guideWindow(layout);
        assertEquals(named(R.string.guide_usage_access_title), text(guide, R.id.tv_title_tips));
        ((View) guide.findViewById(R.id.tv_title_tips).getParent()).performClick();
        // Normally a tap on the title's parent does not close the window; only the confirm button
        // does.
        assertFalse(guide.isFinishing());
        guide.findViewById(R.id.btn_guide_confirm).performClick();
        assertTrue(guide.isFinishing());

        Activity miui = guideWindow(new Intent(layout).putExtra("is_miui", true));
        ((View) miui.findViewById(R.id.tv_title_tips).getParent()).performClick();
        // With is_miui set, the same tap closes it.
        assertTrue(miui.isFinishing());

        // Without a layout id the activity finishes at once.
        assertTrue(guideWindow(new Intent()).isFinishing());
    }
}
