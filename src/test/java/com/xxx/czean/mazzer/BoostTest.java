/*
 * Tests phone boost from the home screen's boost tile through the running-app list to the result
 * screen and its ad flow. prepare runs before each test and stages the device: AsyncTasks run
 * inline, BoostService is bound in-process, memory use is fixed, the config URL is emptied and the
 * startup ad is drained. Installed apps come from fake launcher entries made by addApp, and usage
 * access is switched per test. The static helpers have package access so other tests can stage the
 * same state.
 */
package com.xxx.czean.mazzer;

import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.*;
import android.widget.*;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.xxx.czean.mazzer.bean.MemorySizeInfo;
import com.xxx.czean.mazzer.config.remote.ConfigFetcher;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xxx.czean.mazzer.service.BoostService;
import com.xyz.permission.guide.ui.AppUsagePermissionInstructionActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Phone boost from the home screen's boost tile. */
@RunWith(RobolectricTestRunner.class)
public class BoostTest {
    private final Application app = app();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T open(Class<T> type) {
        return AppStart.start(type, new Intent(app(), type));
    }

    static String killed() {
        // Robolectric's shadow remembers the package last passed to killBackgroundProcesses.
        return shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    @Before
    public void setUp() {
        prepare(80);
    }

    // BoostService bound, AsyncTasks inline, memory used at the percent, no config fetch.
    static void prepare(int usedPercent) {
        // AsyncTasks run on the calling thread, so their results are in place when a click
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any bindService call to BoostService receives the binder of a real, created
        // BoostService.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BoostService.class),
                Robolectric.buildService(BoostService.class).create().get().onBind(null));
        setMemory(usedPercent);
        // An empty config URL stops the app from fetching remote config.
        SystemUtils.putStringPref(app(), "", ConfigFetcher.KEY_CONFIG_URL);
        ShadowLooper.idleMainLooper(); // the open-self ad that the app loads at start
        // Drains the slot filled at startup, so ad assertions later in a test see an ad loaded
        // during that test.
        AdManager.getInstance().takeAd("native_interstitial_open_self_oid");
    }

    static void setMemory(int usedPercent) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Everything is available at first, so the total the app reads and caches is not skewed.
        info.totalMem = info.availMem = 4L << 30;
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(info);
        long t = SystemUtils.getTotalMemory(app());
        // Rounds used memory up. If t is 4,294,967,296 and usedPercent is 80, used is
        // (343,597,383,680 + 99) / 100 = 3,435,973,837 and availMem is 858,993,459, so the
        // computed share is not below 80%.
        info.availMem = t - (t * usedPercent + 99) / 100;
        shadowOf(am).setMemoryInfo(info);
    }

    static void setUsageAccess(int mode) {
        // Sets the usage-stats app op for this app's own uid and package.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), mode);
    }

    static void addApp(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        // Both the activity and its application carry the package name.
        ri.activityInfo.packageName = ri.activityInfo.applicationInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ri.activityInfo.applicationInfo;
        // Installs the package, gives it an icon and adds a launcher entry, so a launcher query
        // lists it with label and icon.
        pm.installPackage(pi);
        pm.setApplicationIcon(pkg, new ColorDrawable(0xFF3366CC));
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    static String text(Object in, int id) {
        // Accepts either an activity or a view as the root of the lookup.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static String next(Activity a) {
        // Throws NullPointerException if the activity started nothing.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    // Focuses a result screen, closes the interstitial it opens; returns the flow's ad slot.
    static String resultFlowOid(Activity done) throws Exception {
        // Focus starts the result flow. The first started activity is skipped, the second is the
        // interstitial whose close button is pressed, and after 3 seconds the flow fragment must
        // end with a native ad card; its oid argument is returned.
        done.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        shadowOf(done).getNextStartedActivity();
        AppStart.follow(done).findViewById(R.id.close_interstitial_btn).performClick();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        Fragment flow = ((AppCompatActivity) done).getSupportFragmentManager().findFragmentById(R.id.resultFlowContainer);
        ViewGroup cards = (ViewGroup) flow.getView();
        assertTrue(cards.getChildAt(cards.getChildCount() - 1) instanceof UnifiedNativeAdView);
        return flow.getArguments().getString("oid");
    }

    private static double mb(String size) {
        // Converts a size label to MB: "512 MB" gives 512 and "1.5 GB" gives 1536.
        return Double.parseDouble(size.split(" ")[0]) * (size.endsWith("GB") ? 1024 : 1);
    }

    private static String ring(Activity main) {
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // Reads the ring's private progressText after its 1.5-second animation has run.
        return ReflectionHelpers.getField(main.findViewById(R.id.statusView), "progressText");
    }

    private Activity openBoost(Activity main) throws Exception {
        main.findViewById(R.id.boostContainer).performClick();
        return AppStart.follow(main);
    }

    private void boostedAgo(long ms) {
        // Moves the last boost time back by ms, in the default preferences where CleanPolicy keeps
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(CleanPolicy.KEY_LATEST_BOOSTED, System.currentTimeMillis() - ms).apply();
    }

    @Test
    public void boostFromTileListsAppsKillsAndShowsResultAndLowerRing() throws Exception {
        addApp("com.example.one", "One");
        addApp("com.example.two", "Two");
        addApp("com.example.three", "Three");
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        assertEquals("80", ring(main));

        Activity boost = openBoost(main);
        // Without usage access, the boost screen first opens the permission guide, marked as
        // launched from outside.
        Intent guide = shadowOf(boost).getNextStartedActivity();
        assertEquals(AppUsagePermissionInstructionActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("outside", guide.getStringExtra("launch_way"));
        ViewGroup rows = boost.findViewById(R.id.boostAppsContainer);
        assertEquals(3, rows.getChildCount());
        assertEquals("One", text(rows.getChildAt(0), R.id.appRowLabelTV));
        assertNotNull(((ImageView) rows.getChildAt(0).findViewById(R.id.appRowIconIV)).getDrawable());
        double sum = 0;
        for (int i = 0; i < 3; i++) sum += mb(text(rows.getChildAt(i), R.id.appRowDetailTV));
        // Allows 52 MB of difference, since each row and the total are formatted separately.
        assertEquals(sum, mb(text(boost, R.id.boostTotalTV)), 52);
        assertEquals("3 apps running", text(boost, R.id.boostStatusTV));

        boost.findViewById(R.id.boostBtn).performClick();
        ShadowLooper.idleMainLooper();
        Intent result = shadowOf(boost).getNextStartedActivity();
        assertEquals(BoostResultActivity.class.getName(), result.getComponent().getClassName());
        // The shadow frees nothing: the code reports the low-memory threshold, 30% of the total.
        long released = SystemUtils.getLowMemoryThreshold(app);
        assertEquals((int) released, result.getIntExtra("result", -1));

        Activity done = AppStart.start(BoostResultActivity.class, result);
        assertEquals(MemorySizeInfo.formatSize(released), text(done, R.id.doneValueTV) + " " + text(done, R.id.doneUnitTV));
        assertEquals(app.getString(R.string.memory_released), text(done, R.id.doneHintTV));
        // The result flow after a boost uses the booster ad slot and offers no boost card.
        assertEquals("booster_oid", resultFlowOid(done));
        assertNull(done.findViewById(R.id.flowBoostCard));

        setMemory(45);
        // The pause and resume refresh the ring with the new 45% figure.
        home.pause().resume();
        assertEquals("45", ring(main));
        // A boost within RECENT_INTERVAL_MS sends the tile straight to the result screen; once the
        // interval has passed, the tile opens the boost list again.
        boostedAgo(CleanPolicy.RECENT_INTERVAL_MS - 1000);
        main.findViewById(R.id.boostContainer).performClick();
        assertEquals(BoostResultActivity.class.getName(), next(main));
        boostedAgo(CleanPolicy.RECENT_INTERVAL_MS + 1000);
        main.findViewById(R.id.boostContainer).performClick();
        assertEquals(BoostActivity.class.getName(), next(main));
    }

    @Test
    public void usageStatsWithAccessListTheirAppsAndBoostKillsOnlyChecked() throws Exception {
        addApp("com.example.mail", "Mail");
        addApp("com.example.maps", "Maps");
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The app's own package is in the usage stats but is left out of the list, which shows
        // only two apps.
        for (String pkg : new String[]{"com.example.mail", "com.example.maps", app.getPackageName()}) {
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                    .setPackageName(pkg).setFirstTimeStamp(now - 30000).setLastTimeStamp(now).build());
        }
        Activity boost = openBoost(open(MainActivity.class));
        assertNull(shadowOf(boost).getNextStartedActivity());
        assertEquals("2 apps running", text(boost, R.id.boostStatusTV));
        ViewGroup rows = boost.findViewById(R.id.boostAppsContainer);
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Unchecks Maps, so Mail is the package last passed to killBackgroundProcesses.
            if (text(rows.getChildAt(i), R.id.appRowLabelTV).equals("Maps")) {
                ((CheckBox) rows.getChildAt(i).findViewById(R.id.appRowCB)).setChecked(false);
            }
        }
        boost.findViewById(R.id.boostBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("com.example.mail", killed());
    }

    @Test
    public void emptyNullAndCappedListsAndGuideAtMostOncePerDay() throws Exception {
        // With access but no running apps, the empty hint shows, and boosting still goes on to the
        // result screen.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        Activity boost = open(BoostActivity.class);
        assertEquals(View.VISIBLE, boost.findViewById(R.id.boostEmptyTV).getVisibility());
        assertEquals(0, ((ViewGroup) boost.findViewById(R.id.boostAppsContainer)).getChildCount());
        boost.findViewById(R.id.boostBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(BoostResultActivity.class.getName(), next(boost));

        setUsageAccess(AppOpsManager.MODE_IGNORED);
        long hour = 3600 * 1000L;
        // The values are how long ago the guide was last shown: -1 means the pref is never
        // written. At 23 hours the guide stays hidden; with no record, or after 25 hours, it
        // opens.
        for (long ago : new long[]{-1, 23 * hour, 25 * hour}) {
            if (ago >= 0) {
                SystemUtils.putLongPref(app, System.currentTimeMillis() - ago, "usage_permission_guide");
            }
            boost = open(BoostActivity.class);
            assertEquals(View.VISIBLE, boost.findViewById(R.id.boostEmptyTV).getVisibility());
            assertEquals(ago != 23 * hour, shadowOf(boost).getNextStartedActivity() != null);
        }
        // Eight installed apps are listed as only six rows.
        for (int i = 0; i < 8; i++) addApp("com.example.app" + i, "App " + i);
        assertEquals(6, ((ViewGroup) open(BoostActivity.class).findViewById(R.id.boostAppsContainer)).getChildCount());
    }
}
