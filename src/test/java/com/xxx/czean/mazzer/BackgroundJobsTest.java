/*
 * Tests the app's background behaviour: the monitor service, broadcast receivers, notifications
 * and overlay prompts. Services are started and broadcasts sent the way the system would do it,
 * and the results are read from shadow state: window-manager views, started and stopped services,
 * posted notifications and recorded analytics events. The overlay managers, the AutoCleanManager
 * flag, memory info and the default time zone are shared across tests. setUp resets them to
 * overlays allowed and 80% of memory used, and tearDown hides prompts and restores the zone.
 * Time-of-day rules are tested by shifting the default time zone rather than the clock.
 */
package com.xxx.czean.mazzer;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.koala.analytics.module.AnalyticsEvent;
import com.koala.analytics.module.AnalyticsManager;
import com.sun.net.httpserver.HttpServer;
import com.xxx.czean.mazzer.applock.AppLockManager;
import com.xxx.czean.mazzer.applock.service.AppLockService;
import com.xxx.czean.mazzer.config.remote.ConfigFetcher;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AutoCleanManager;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xxx.czean.mazzer.manager.GuideWindowManager;
import com.xxx.czean.mazzer.manager.OverlayManager;
import com.xxx.czean.mazzer.receiver.SystemBroadcastControlCenter;
import com.xxx.czean.mazzer.service.MobileInfoObserveService;
import com.xxx.czean.mazzer.view.AutoCleanView;
import com.xxx.czean.mazzer.view.GuideWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Notifications, receivers, monitor service and overlays, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;
    private TimeZone zone;
    /**
     * The total as the app itself reports it, used to bound the amounts the boost reports.
     */
    private long total;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
        // Overlay permission starts granted; a test that needs it denied switches it off.
        ShadowSettings.setCanDrawOverlays(true);
        // Clears overlays and the started flag that an earlier test may have left in these static
        // managers.
        OverlayManager.hide(app);
        GuideWindowManager.hideOverlay(app);
        AutoCleanManager.setStarted(false);
        setMemory(80);
    }

    @After
    public void tearDown() {
        hidePrompts();
        TimeZone.setDefault(zone);
    }

    /** Memory info with usedPercent in use (the app caches the total once read). */
    private void setMemory(int usedPercent) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // The total is published first and read through SystemUtils, so availMem is computed from
        // the same total the app uses. For 80% used, availMem = total * 20 / 100.
        info.totalMem = 4000000000L;
        shadowOf(am).setMemoryInfo(info);
        total = SystemUtils.getTotalMemory(app);
        info.availMem = total * (100 - usedPercent) / 100;
        shadowOf(am).setMemoryInfo(info);
    }

    /** Moves the default time zone so that the wall clock now reads hour:00. */
    private static void at(int hour) {
        // Finds the zone offset that makes local time equal hour:00 now. At 06:30 UTC, now % DAY
        // is 23,400,000; for hour 8 that gives (28,800,000 - 23,400,000 + 86,400,000) % DAY =
        // 5,400,000, which is UTC+1:30. Adding DAY keeps the value non-negative.
        long offset = (hour * 3600000L - new Date().getTime() % DAY + DAY) % DAY;
        // Offsets over half a day are moved to the negative side, so 20 hours becomes -4 hours and
        // the offset stays within ±12 hours.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "T"));
    }

    private void battery(int tenthsCelsius) {
        // A sticky broadcast keeps the latest temperature for later readers; the unit is tenths of
        // a degree, so 450 is 45.0 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius));
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Lets receivers and the work they post run before the test asserts anything.
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T window(Class<T> type) {
        // Returns the first window-manager view of the given type, or null when there is none.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /** The prompt on screen: clean (auto clean view), boost or cool (guide), or null. */
    private String prompt() {
        // The guide is looked up first, but a showing auto clean view still takes precedence. A
        // guide tagged with anything other than TYPE_BOOSTER counts as "cool".
        GuideWindow guide = GuideWindowManager.isShowing() ? window(GuideWindow.class) : null;
        if (OverlayManager.isShowing() && window(AutoCleanView.class) != null) {
            return "clean";
        }
        return guide == null ? null : GuideWindow.TYPE_BOOSTER.equals(guide.getTag()) ? "boost" : "cool";
    }

    private void hidePrompts() {
        OverlayManager.hide(app);
        GuideWindowManager.hideOverlay(app);
        ShadowLooper.idleMainLooper();
    }

    private static String events(int from) {
        StringBuilder out = new StringBuilder();
        // One name/action line for each event recorded at or after index from.
        for (AnalyticsEvent e : AnalyticsManager.getEvents().subList(from, AnalyticsManager.getEvents().size())) {
            out.append(e.name).append('/').append(e.params.get("action")).append('\n');
        }
        return out.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void monitorServiceRunsForegroundWithResidentNotificationAndOffersBoostGuide() {
        // Starts the service the way the system does, with create followed by onStartCommand with
        // flags 0 and startId 1.
        MobileInfoObserveService service = Robolectric.buildService(MobileInfoObserveService.class).create().startCommand(0, 1).get();
        Notification resident = shadowOf(service).getLastForegroundNotification();
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(resident.getChannelId()).getImportance());
        // The 80 comes from the memory setup in setUp.
        assertEquals(app.getString(R.string.notify_resident_text, 80), resident.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(resident.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, MainActivity.class), open.getComponent());
        assertEquals("resident", open.getStringExtra("NOTIFICATION_NAME"));

        // The boost guide appears exactly at the 60-second mark: nothing shows at 59 s, and one
        // more second brings it up.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNull(prompt());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("boost", prompt());
        GuideWindow guide = window(GuideWindow.class);
        assertTrue(text(guide, R.id.contentTV).startsWith("80%"));
        guide.findViewById(R.id.tryBtn).performClick();
        assertNull(prompt());
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, BoostResultActivity.class), result.getComponent());
        int released = result.getIntExtra("result", -1);
        // The reported release must fall strictly between 4% and 30% of the total.
        assertTrue(released > total * 4 / 100 && released < total * 30 / 100);
        assertEquals(GuideWindow.TYPE_BOOSTER.intValue(), result.getIntExtra("intent_route_tag", 0));
        assertTrue(CleanPolicy.isRecentlyBoosted(app));

        // one guide per 30 minutes
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNull(prompt());
    }

    @Test
    public void monitorOffersCoolerOnlyWhenHotAndOverlaysAllowedAndCloseHidesIt() {
        // With 70% used no boost guide shows; the 39.9 °C step below confirms this, so only
        // temperature can produce a prompt here.
        setMemory(70);
        battery(450);
        // The first minute runs hot (45.0 °C) but without overlay permission, so no prompt may
        // show.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(MobileInfoObserveService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNull(prompt());

        ShadowSettings.setCanDrawOverlays(true);
        battery(399);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNull(prompt());

        // 40.0 °C is the first temperature that brings up the cooler guide; 39.9 °C did not.
        battery(400);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("cool", prompt());
        window(GuideWindow.class).findViewById(R.id.closeIV).performClick();
        assertNull(prompt());
        // Closing the guide starts no screen and does not count as a recent cooling.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(CleanPolicy.isRecentlyCooled(app));
    }

    @Test
    public void chargerConnectedPostsCoolerCleanerOrBoostNotificationThatOpensItsScreen() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shadowNm = shadowOf(nm);
        // Repeats the charger broadcast, at most 200 times, until the shadow manager holds three
        // notifications; the ids checked below are 1, 2 and 3.
        for (int i = 0; i < 200 && shadowNm.size() < 3; i++) {
            send(Intent.ACTION_POWER_CONNECTED);
        }
        String[][] expected = {{"1", "CleanerActivity", "clean_notification_ck"},
                {"2", "BoostActivity", "boost_notification_ck"}, {"3", "CoolerActivity", "cooler_notification_ck"}};
        for (String[] e : expected) {
            Notification n = shadowNm.getNotification(Integer.parseInt(e[0]));
            assertNotNull(e[1], n);
            assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(n.getChannelId()).getImportance());
            // Sending the PendingIntent records the start on the application shadow, where the
            // next line reads it.
            n.contentIntent.send();
            Intent tap = shadowOf(app).getNextStartedActivity();
            assertEquals("com.xxx.czean.mazzer." + e[1], tap.getComponent().getClassName());
            assertEquals(e[2], tap.getStringExtra("intent_route_tag"));
        }
        String boost = shadowNm.getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // 80.00% matches the memory use that setUp gives.
        assertTrue(boost, boost.startsWith("80.00%"));
    }

    @Test
    public void userPresentRestartsServicesRefreshesConfigAndPromptsOncePerWindow() throws Exception {
        final CountDownLatch fetched = new CountDownLatch(1);
        // A local server on a free port answers every request with 404 and no body (length -1),
        // and counts the latch down so the test knows the config fetch arrived.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            fetched.countDown();
        });
        server.start();
        try {
            // Points the app's config URL at the local server.
            SystemUtils.putStringPref(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/", ConfigFetcher.KEY_CONFIG_URL);
            at(8);
            send(Intent.ACTION_USER_PRESENT);
            assertEquals(new ComponentName(app, MobileInfoObserveService.class), shadowOf(app).getNextStartedService().getComponent());
            // Only the monitor service may start while app lock is off.
            assertNull(shadowOf(app).getNextStartedService());
            assertNotNull(prompt());
            // The fetch is not awaited by the broadcast, so the test waits up to 10 seconds for
            // it.
            assertTrue(fetched.await(10, TimeUnit.SECONDS));
            hidePrompts();

            SystemUtils.putBooleanPref(app, true, "app_lock_state");
            send(Intent.ACTION_USER_PRESENT);
            // A second present in the same window shows no prompt.
            assertNull(prompt());
            // Discards the first service start queued by this broadcast, so the check that follows
            // reads the AppLockService start.
            shadowOf(app).getNextStartedService();
            assertEquals(new ComponentName(app, AppLockService.class), shadowOf(app).getNextStartedService().getComponent());

            // No prompt at 11:00; a prompt again at 13:00.
            at(11);
            send(Intent.ACTION_USER_PRESENT);
            assertNull(prompt());
            at(13);
            send(Intent.ACTION_USER_PRESENT);
            assertNotNull(prompt());
            hidePrompts();

            // Another app in front: no prompt in the evening window.
            long now = new Date().getTime();
            // Records another package as used in the last five seconds of daily usage stats.
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    UsageStatsBuilder.newBuilder().setPackageName("com.example.game").setFirstTimeStamp(now - 5000)
                            .setLastTimeStamp(now).setLastTimeUsed(now).build());
            at(18);
            send(Intent.ACTION_USER_PRESENT);
            assertNull(prompt());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void userPresentPromptsAreAutoCleanBoostAndCoolGuides() {
        at(18);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 100 && seen.size() < 3; i++) {
            // Emptying the TIME_C pref before each round lets every present broadcast prompt
            // again.
            SystemUtils.putStringPref(app, "", "TIME_C");
            int from = AnalyticsManager.getEvents().size();
            send(Intent.ACTION_USER_PRESENT);
            String prompt = prompt();
            // Each prompt records a dialog-show event named after its kind, such as
            // DIALOG_SHOW:boost.
            assertTrue(events(from).contains("CATEGORY_DIALOG:Present/DIALOG_SHOW:" + prompt + "\n"));
            // Only the first clean prompt is inspected in detail; later repeats are just hidden.
            if (seen.add(prompt) && "clean".equals(prompt)) {
                AutoCleanView view = window(AutoCleanView.class);
                assertTrue(text(view, R.id.remainingTV).endsWith(app.getString(R.string.remaining_hint)));
                assertEquals(app.getString(R.string.space_released), text(view, R.id.cleanedStatusTV));
                assertEquals(View.VISIBLE, view.findViewById(R.id.resultContainer).getVisibility());
                view.findViewById(R.id.cleanBtn).performClick();
                // The clean click records an event but leaves the prompt on screen; only cancel
                // removes it and clears the started flag.
                assertTrue(events(from).endsWith("CATEGORY_DIALOG:uninstall_clean/click\n"));
                assertEquals("clean", prompt());
                view.findViewById(R.id.cancelBtn).performClick();
                ShadowLooper.idleMainLooper();
                assertNull(prompt());
                assertFalse(AutoCleanManager.isStarted());
            }
            hidePrompts();
        }
        // All three kinds must turn up within 100 rounds.
        assertEquals(3, seen.size());
    }

    @Test
    public void autoCleanModeOneRunsFanThenShowsReleasedMemoryAndCloseHides() {
        // Mode 1 starts with the fan animation; after 9 seconds the result panel replaces it and
        // reports memory released.
        AutoCleanManager.showAutoCleanOverlay(app, 1);
        AutoCleanView view = window(AutoCleanView.class);
        assertEquals(View.VISIBLE, view.findViewById(R.id.fanContainer).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.resultContainer).getVisibility());
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(AutoCleanManager.isStarted());
        assertEquals(View.GONE, view.findViewById(R.id.fanContainer).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.resultContainer).getVisibility());
        assertEquals(app.getString(R.string.memory_released), text(view, R.id.cleanedStatusTV));
        view.findViewById(R.id.closeIV).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(window(AutoCleanView.class));
        assertFalse(AutoCleanManager.isStarted());
    }

    @Test
    public void screenOffReachesRuntimeReceiverAndStopsBothServices() {
        // The service is only created, not started with a command, before the screen turns off.
        Robolectric.buildService(MobileInfoObserveService.class).create();
        AppLockManager.getInstance().setUnlockedPackage("com.example.locked");
        send(Intent.ACTION_SCREEN_OFF);
        // The monitor service is stopped before the lock service, and the unlocked package and the
        // locker flag are cleared.
        assertEquals(new ComponentName(app, MobileInfoObserveService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(new ComponentName(app, AppLockService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertNull(AppLockManager.getInstance().getUnlockedPackage());
        assertFalse(KoalaApplication.getInstance().lockerEnabled);
    }

    @Test
    public void bootLogsAndControlCenterStaysAPrivateReceiver() throws Exception {
        ShadowLog.clear();
        send(Intent.ACTION_BOOT_COMPLETED);
        // The tag and the message are matched exactly as the app spells them.
        assertEquals("booost", ShadowLog.getLogsForTag("recevice").get(0).msg);
        // The control-center receiver is declared but not exported.
        assertFalse(app.getPackageManager().getReceiverInfo(new ComponentName(app, SystemBroadcastControlCenter.class), 0).exported);
    }
}
