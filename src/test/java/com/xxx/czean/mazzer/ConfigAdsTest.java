/*
 * Robolectric tests that run the app's remote config fetch, ad unit id choice, ad cache, native
 * interstitial screen and start-up analytics against real app code. AdManager, RemoteConfig and
 * the Tracker attribution keep static state between tests. For that reason setUp and tearDown both
 * drain every cached ad and pending callback in OIDS, and tearDown also resets the attribution.
 * serve starts one loopback HttpServer on its first call and points the config address preference
 * at it. Later calls only change the status and body it answers with, while hits counts the
 * requests. await polls a condition and never fails on its own, so every caller asserts
 * afterwards.
 */
package com.xxx.czean.mazzer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.adlib.base.core.AdCallbacks.AdCallback;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koala.analytics.module.AnalyticsEvent;
import com.koala.analytics.module.AnalyticsManager;
import com.kochava.base.Tracker;
import com.sun.net.httpserver.HttpServer;
import com.xinmei.base.utils.ThreadUtils;
import com.xxx.czean.mazzer.config.ConfigRequestService;
import com.xxx.czean.mazzer.config.remote.ConfigFetcher;
import com.xxx.czean.mazzer.config.remote.RemoteConfig;
import com.xxx.czean.mazzer.config.remote.ScreenConfigManager;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xxx.czean.mazzer.manager.AdmobNativeInterstitialAdActivity;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xxx.czean.mazzer.security.AntiVirusActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigAdsTest {
    /**
     * The good config. Both the naai and ad_ui maps name cleaner_oid, so adUnitIdPrecedence can
     * show which map wins, and only ad_ui names booster_oid.
     */
    private static final String CONFIG = "{\"target_app\":\"com.example.security\","
            + "\"naai\":{\"cleaner_oid\":\"n-cleaner\"},\"ad_ui\":{\"cleaner_oid\":\"u-cleaner\",\"booster_oid\":\"u-booster\"}}";
    private static final String OPEN_SELF = "native_interstitial_open_self_oid";
    /**
     * clearAds drains only these oids, so a test that loads an ad under any other oid would leave
     * it cached for the next test.
     */
    private static final String[] OIDS = {"cleaner_oid", "applock_oid", "wifi_interstitial_oid", OPEN_SELF};
    /**
     * Milliseconds in one hour. It serves both the config refresh checks (5 hours is not due, 7
     * hours is) and the one-hour ad expiry.
     */
    private static final long HOUR = 3600000L;

    private KoalaApplication app;
    private HttpServer server;
    /**
     * status and body are volatile because the test thread writes them and the server's handler
     * thread reads them on each request.
     */
    private volatile int status;
    private volatile String body;
    /**
     * Lets failedFetchKeepsLastGoodAndRefreshOnlyWhenDue prove that startIfDue made no request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A process-wide singleton, so its cache outlives each test unless clearAds empties it.
     */
    private final AdManager ads = AdManager.getInstance();

    @Before
    public void setUp() {
        // The cast holds because Robolectric builds the application class the manifest declares.
        app = (KoalaApplication) RuntimeEnvironment.getApplication();
        // as on a device (the host knows the own icon only by ApplicationInfo)
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getApplicationInfo().loadIcon(app.getPackageManager()));
        SystemUtils.putStringPref(app, "", ConfigFetcher.KEY_CONFIG_URL); // no stray fetches
        // Clearing here as well as in tearDown covers ads loaded during application start, before
        // any test code ran.
        clearAds();
    }

    private void clearAds() {
        for (String oid : OIDS) {
            // takeAd and takePendingCallback remove the entry, and their results are dropped.
            ads.takeAd(oid);
            ads.takePendingCallback(oid);
        }
    }

    @After
    public void tearDown() throws Exception {
        // stop(0) returns without waiting for exchanges still in progress.
        if (server != null) server.stop(0);
        // Attribution without a campaign, so later tests see the default ad unit ids and channel.
        campaign("{\"attribution\":\"false\"}");
        clearAds();
    }

    private void serve(int code, String json) throws Exception {
        status = code;
        body = json;
        // The handler reads status and body on every request, so swapping the fields is enough
        // once the server and its address preference exist.
        if (server != null) return;
        // Port 0 lets the system choose a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config.json", ex -> {
            hits.incrementAndGet();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer treats length -1 as "no body" and 0 as chunked output. An empty body is
            // therefore sent as a response with no content at all, which is the empty-answer case
            // the fetch test checks.
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Writes the address that the fetch reads. The value comes before the key in
        // putStringPref.
        SystemUtils.putStringPref(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json",
                ConfigFetcher.KEY_CONFIG_URL);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 checks 10 ms apart, about five seconds. It returns quietly if the condition
        // never turns true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }

    /** A paid install: the attribution the Tracker stand-in answers with. */
    private static void campaign(String json) throws Exception {
        set(Tracker.class, null, "attribution", json);
    }

    /**
     * Writes a possibly private field by reflection. Pass null as owner for a static field.
     */
    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** The app process starting again on the same storage. */
    private KoalaApplication restart() {
        // A new application attached to the old base context reads the same preferences. Static
        // singletons such as RemoteConfig are not rebuilt, which is why a caller clears
        // RemoteConfig.config before restarting.
        KoalaApplication next = new KoalaApplication();
        next.attachBaseContext(app.getBaseContext());
        next.init();
        return next;
    }

    private Activity home() {
        return AppStart.start(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private static List<AnalyticsEvent> events(String name) {
        List<AnalyticsEvent> found = new ArrayList<>();
        for (AnalyticsEvent e : AnalyticsManager.getEvents()) if (name.equals(e.name)) found.add(e);
        return found;
    }

    private static void idleAll() {
        ShadowLooper.idleMainLooper();
        // Start-up work also posts to the looper behind ThreadUtils' handler, so both loopers must
        // drain before the events it logs can be counted.
        shadowOf(ThreadUtils.getHandler().getLooper()).idle();
    }

    /**
     * Records error, closed and clicked in order. It does not log impressions or opens.
     */
    static class Rec implements AdCallback {
        final List<String> log = new ArrayList<>();
        Object ad;
        boolean readyInCallback;

        public void onAdLoaded(String oid, int type, Object ad) {
            this.ad = ad;
            // Captured inside the callback, so a true value proves the ad was cached before
            // onAdLoaded ran.
            readyInCallback = AdManager.getInstance().isAdReady(oid);
        }

        public void onAdError(String oid, int type, String message) { log.add("error"); }
        public void onAdClosed(String oid, int type, Object ad) { log.add("closed"); }
        public void onAdClicked(String oid, int type) { log.add("clicked"); }
        public void onAdImpression(String oid, int type) {}
        public void onAdOpened(String oid, int type, Object ad) {}
    }

    private void closeBroadcast(String oid) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AdManager.ACTION_CLOSE_NATIVE_AD)
                .putExtra(AdManager.EXTRA_NATIVE_AD_OID, oid));
        // Local broadcasts are delivered on the main looper, so it is idled here for the receivers
        // to run before the caller checks the screen.
        ShadowLooper.idleMainLooper();
    }

    /** Opens a native interstitial whose ad has a star rating (plain stand-in ads have none). */
    private Activity openRated(String oid, Rec rec, double rating) throws Exception {
        // The load must be delivered before the cache entry can be edited, and the edit must come
        // before openNativeInterstitial, which reads that entry.
        ads.loadNativeInterstitial(oid, rec);
        ShadowLooper.idleMainLooper();
        UnifiedNativeAd plain = (UnifiedNativeAd) rec.ad;
        Field cache = AdManager.class.getDeclaredField("loadedAds");
        cache.setAccessible(true);
        // loadedAds is keyed by oid, and each entry holds the ad in a field named ad.
        Object cached = ((Map<?, ?>) cache.get(ads)).get(oid);
        set(cached.getClass(), cached, "ad",
                new UnifiedNativeAd(plain.getHeadline(), plain.getBody(), plain.getCallToAction(), plain.getIcon(), null) {
                    @Override
                    public Double getStarRating() {
                        return rating;
                    }
                });
        ads.openNativeInterstitial(app, oid);
        // The open request is captured from the application's started intents and then built as a
        // real activity.
        return AppStart.start(AdmobNativeInterstitialAdActivity.class, shadowOf(app).getNextStartedActivity());
    }

    // The home screen fetches from the address setting; the app answers from it.
    @Test
    public void homeScreenFetchesConfigAndSecurityTileOpensTarget() throws Exception {
        // The state before any fetch: no target app, no naai or ad_ui map, and the security
        // policy.
        assertEquals("", RemoteConfig.getTargetAppName());
        assertNull(RemoteConfig.getNaaiConfig());
        assertNull(RemoteConfig.getAdUiConfig());
        assertEquals(CleanPolicy.POLICY_SECURITY, CleanPolicy.getPolicy());
        serve(200, CONFIG);

        Activity main = home();
        // The home screen fetches off the test thread, so the test waits until a target name
        // appears.
        await(() -> !RemoteConfig.getTargetAppName().isEmpty());
        assertEquals("com.example.security", RemoteConfig.getTargetAppName());
        assertEquals("n-cleaner", RemoteConfig.getNaaiConfig().getString("cleaner_oid"));
        assertEquals("u-booster", RemoteConfig.getAdUiConfig().getString("booster_oid"));

        // The security tile passes the fetched target app to AntiVirusActivity in the package_name
        // extra.
        main.findViewById(R.id.trafficGuideContainer).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AntiVirusActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(RemoteConfig.getTargetAppName(), opened.getStringExtra("package_name"));
    }

    // Rules: bad fetches keep the last good config; startIfDue keeps the interval; start loads it.
    @Test
    public void failedFetchKeepsLastGoodAndRefreshOnlyWhenDue() throws Exception {
        serve(200, CONFIG);
        // fetch returns a future whose get blocks until the Boolean outcome is known.
        assertTrue(ConfigFetcher.fetch(app).get());
        // Three bad answers: truncated JSON with 200, an empty body with 200, and valid JSON with
        // 500. Each must report false and leave the stored config alone.
        for (String[] b : new String[][]{{"200", "{\"target_app\":\"x\""}, {"200", ""}, {"500", "{\"mode\":1}"}}) {
            serve(Integer.parseInt(b[0]), b[1]);
            assertFalse(b[1], ConfigFetcher.fetch(app).get());
        }
        assertEquals("com.example.security", RemoteConfig.getTargetAppName());

        serve(200, "{\"mode\":1}");
        int before = hits.get();
        // The good fetch above has just reset the refresh time, so no refresh is due yet.
        assertFalse(ConfigRequestService.startIfDue(app));
        long now = System.currentTimeMillis();
        SystemUtils.putLongPref(app, now - 5 * HOUR, ScreenConfigManager.KEY_CONFIG_TIME);
        assertFalse(ConfigRequestService.startIfDue(app));
        // No request reached the server, so a start that is not due fetches nothing. Together with
        // the 7-hour case, this places the interval between 5 and 7 hours.
        assertEquals(before, hits.get());
        SystemUtils.putLongPref(app, now - 7 * HOUR, ScreenConfigManager.KEY_CONFIG_TIME);
        assertTrue(ConfigRequestService.startIfDue(app));
        // mode 1 maps to POLICY_APP_LOCK. The config it arrived in has no target_app, and the name
        // becomes empty, so a good config replaces the old one whole rather than merging into it.
        await(() -> CleanPolicy.getPolicy() == CleanPolicy.POLICY_APP_LOCK);
        assertEquals("", RemoteConfig.getTargetAppName());

        server.stop(0);
        server = null;
        assertFalse(ConfigFetcher.fetch(app).get());
        set(RemoteConfig.class, null, "config", new JSONObject()); // the process ends
        restart();
        assertEquals(CleanPolicy.POLICY_APP_LOCK, CleanPolicy.getPolicy());
    }

    // Naai config, then ad-ui config, then the campaign's map, then the defaults.
    @Test
    public void adUnitIdPrecedence() throws Exception {
        serve(200, CONFIG);
        assertTrue(ConfigFetcher.fetch(app).get());
        // naai beats ad_ui: cleaner_oid is n-cleaner although ad_ui has u-cleaner.
        assertEquals("n-cleaner", ads.getAdUnitId("cleaner_oid"));
        assertEquals("u-booster", ads.getAdUnitId("booster_oid"));
        // cooler_oid is in neither map, so the default id is returned.
        assertEquals("YOUR_ADMOB_NATIVE_AD_UNIT_ID", ads.getAdUnitId("cooler_oid"));
        for (String c : new String[]{"FB", "adw", "Tyroo"}) {
            campaign("{\"campaign\":\"" + c + "\"}");
            // For each of the three campaign names, cooler_oid maps to an empty string and
            // wifi_oid to null. booster_oid still comes from ad_ui, so both config maps outrank
            // the campaign map.
            assertEquals(c, "", ads.getAdUnitId("cooler_oid"));
            assertNull(c, ads.getAdUnitId("wifi_oid"));
            assertEquals(c, "u-booster", ads.getAdUnitId("booster_oid"));
        }
        // Lowercase fb matches no campaign, so the match is case-sensitive and cooler_oid falls
        // back to the default.
        campaign("{\"campaign\":\"fb\"}");
        assertEquals("YOUR_ADMOB_NATIVE_AD_UNIT_ID", ads.getAdUnitId("cooler_oid"));
    }

    // Cached before the callback, given once, not after an hour; an empty id fails.
    @Test
    public void loadedAdsAreCachedOnceAndExpireAfterAnHour() {
        Rec nat = new Rec(), inter = new Rec(), empty = new Rec();
        ads.loadNativeAd("cleaner_oid", nat);
        ads.loadInterstitial("wifi_interstitial_oid", inter);
        ads.loadNativeAd("applock_oid", empty);
        ads.loadInterstitial("applock_oid", empty);
        // The load result is posted to the main looper, so nothing is ready until it idles.
        assertFalse(ads.isAdReady("cleaner_oid"));
        ShadowLooper.idleMainLooper();
        assertTrue(nat.readyInCallback && inter.readyInCallback);
        // applock_oid has no usable id, so both its native and interstitial loads report one error
        // each and cache nothing.
        assertEquals(Arrays.asList("error", "error"), empty.log);
        assertFalse(ads.isAdReady("applock_oid"));
        assertSame(nat.ad, ads.takeAd("cleaner_oid"));
        // takeAd removes the entry, so a second take gets null.
        assertNull(ads.takeAd("cleaner_oid"));

        // One millisecond short of an hour the ad is still ready, and at exactly one hour it is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HOUR - 1));
        assertTrue(ads.isAdReady("wifi_interstitial_oid"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(ads.isAdReady("wifi_interstitial_oid"));
        assertNull(ads.takeAd("wifi_interstitial_oid"));
        // A null callback is accepted, and the load still fills the cache.
        ads.loadInterstitial("wifi_interstitial_oid", null); // a newer load replaces the stale one
        ShadowLooper.idleMainLooper();
        assertNotNull(ads.takeAd("wifi_interstitial_oid"));
    }

    // Home opens a loaded native interstitial; closing reports onAdClosed once.
    @Test
    public void homeScreenShowsNativeInterstitialAndCloseReportsOnce() throws Exception {
        Rec rec = new Rec();
        // The open-self oid is the one the home screen checks on start, so loading it first makes
        // home() open the interstitial.
        ads.loadNativeInterstitial(OPEN_SELF, rec);
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(home()).getNextStartedActivity();
        assertEquals(AdmobNativeInterstitialAdActivity.class.getName(), next.getComponent().getClassName());
        Activity ad = AppStart.start(AdmobNativeInterstitialAdActivity.class, next);
        TextView title = ad.findViewById(R.id.ad_title_tv);
        assertTrue(title.isShown() && title.getText().equals(((UnifiedNativeAd) rec.ad).getHeadline()));
        // The activity shows the app's own name above the ad.
        assertEquals("KOALA CLEANER", ((TextView) ad.findViewById(R.id.current_app_name)).getText().toString());
        // Default qualifiers give the big layout, and the loaded ad has no rating, so the stars
        // stay invisible.
        assertNull(ad.findViewById(R.id.smallStub));
        assertNotNull(ad.findViewById(R.id.bigStub));
        assertEquals(View.INVISIBLE, ad.findViewById(R.id.appinstall_stars).getVisibility());

        // The close button finishes the activity. The broadcast that follows must not report a
        // second onAdClosed.
        ad.findViewById(R.id.close_interstitial_btn).performClick();
        assertTrue(ad.isFinishing());
        closeBroadcast(OPEN_SELF);
        assertEquals(1, Collections.frequency(rec.log, "closed"));
    }

    // Rules: big layout on tall screens, rating from 3.5, close broadcast for its oid only.
    @Test
    public void nativeInterstitialLayoutRatingAndCloseBroadcast() throws Exception {
        // A 720dp-tall screen still gets the small layout, so the big one needs a taller screen.
        RuntimeEnvironment.setQualifiers("w360dp-h720dp-hdpi");
        Rec low = new Rec();
        Activity first = openRated("cleaner_oid", low, 3.4);
        assertNull(first.findViewById(R.id.bigStub));
        assertNotNull(first.findViewById(R.id.smallStub));
        // 3.4 is below the 3.5 threshold, so the stars stay hidden.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.appinstall_stars).getVisibility());
        // A close broadcast for a different oid leaves this screen open, and only its own oid
        // finishes it, with one onAdClosed.
        closeBroadcast(OPEN_SELF);
        assertFalse(first.isFinishing());
        closeBroadcast("cleaner_oid");
        assertTrue(first.isFinishing());
        assertEquals(1, Collections.frequency(low.log, "closed"));

        Activity second = openRated(OPEN_SELF, new Rec(), 3.5);
        RatingBar stars = second.findViewById(R.id.appinstall_stars);
        // At exactly 3.5 the stars show, and the bar carries the rating unchanged.
        assertTrue(stars.isShown() && stars.getRating() == 3.5f);
    }

    // User properties, a first start stores the version, a change is logged, first start/open once.
    @Test
    public void appStartRecordsAnalyticsOnce() throws Exception {
        // The first-open event name includes the version, so each version logs its own first open.
        String firstOpen = "CATEGORY_FIRST_OPEN_" + SystemUtils.getAppVersionName(app);
        int opens = events(firstOpen).size();
        // Written during application start before the test ran, so it is already set.
        long firstStart = SystemUtils.getLongPref(app, 0L, "FIRST_START_TIME_KEY");
        assertTrue(firstStart > 0);
        assertEquals("1.0", SystemUtils.getStringPref(app, "", "app_version_name"));
        idleAll();
        // The first-open event is logged by posted work, and appears only after idleAll.
        assertEquals(opens + 1, events(firstOpen).size());
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        assertEquals("default", analytics.getUserProperties().get("channel"));
        assertEquals("gp", analytics.getUserProperties().get("store"));

        // Storing 0.9 as the last seen version and then restarting simulates an update from 0.9 to
        // 1.0.
        SystemUtils.putStringPref(app, "0.9", "app_version_name");
        campaign("{\"campaign\":\"Tyroo\"}");
        KoalaApplication second = restart();
        // At start the channel user property takes the campaign name from the attribution.
        assertEquals("Tyroo", analytics.getUserProperties().get("channel"));
        List<AnalyticsEvent> changed = events("gp_version_0.9");
        assertEquals(1, changed.size());
        // The action parameter is old and new versions joined by an underscore.
        assertEquals("0.9_1.0", changed.get(0).params.get("action"));
        assertEquals("1.0", SystemUtils.getStringPref(app, "", "app_version_name"));
        // A restart keeps the stored first start time rather than writing a new one.
        assertEquals(firstStart, second.getFirstStartTime());
        idleAll();
        // Once posted work has run, channel reads default again and first open has not been logged
        // a second time.
        assertEquals("default", analytics.getUserProperties().get("channel"));
        assertEquals(opens + 1, events(firstOpen).size());
    }
}
