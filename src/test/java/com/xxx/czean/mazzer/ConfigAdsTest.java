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

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigAdsTest {
    private static final String CONFIG = "{\"target_app\":\"com.example.security\",\"mode\":0,"
            + "\"naai\":{\"cleaner_oid\":\"n-cleaner\"},\"ad_ui\":{\"cleaner_oid\":\"u-cleaner\",\"booster_oid\":\"u-booster\"}}";
    private static final String OPEN_SELF = "native_interstitial_open_self_oid";
    private static final String[] OIDS = {"cleaner_oid", "applock_oid", "wifi_interstitial_oid", OPEN_SELF};
    private static final long HOUR = 3600000L;

    private KoalaApplication app;
    private HttpServer server;
    private volatile int status;
    private volatile String body;
    private final AtomicInteger hits = new AtomicInteger();
    private final AdManager ads = AdManager.getInstance();

    @Before
    public void setUp() {
        app = (KoalaApplication) RuntimeEnvironment.getApplication();
        for (String oid : OIDS) {
            ads.takeAd(oid);
            ads.takePendingAd(oid);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop(0);
        campaign("{\"attribution\":\"false\"}");
    }

    private void serve(int code, String json) throws Exception {
        status = code;
        body = json;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config.json", ex -> {
            hits.incrementAndGet();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
            ex.close();
        });
        server.start();
        SystemUtils.putStringPref(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json",
                ConfigFetcher.KEY_CONFIG_URL);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }

    /** Sets the attribution the Tracker stand-in answers with (a paid install's campaign). */
    private static void campaign(String json) throws Exception {
        Field f = Tracker.class.getDeclaredField("attribution");
        f.setAccessible(true);
        synchronized (Tracker.class) {
            f.set(null, json);
        }
    }

    /** The app process starting again on the same storage. */
    private KoalaApplication restart() {
        KoalaApplication next = new KoalaApplication();
        next.attachBaseContext(app.getBaseContext());
        next.init();
        return next;
    }

    private static List<AnalyticsEvent> events(String name) {
        List<AnalyticsEvent> found = new ArrayList<>();
        for (AnalyticsEvent e : AnalyticsManager.getEvents()) if (name.equals(e.name)) found.add(e);
        return found;
    }

    private static void idleAll() {
        ShadowLooper.idleMainLooper();
        shadowOf(ThreadUtils.getHandler().getLooper()).idle();
    }

    static class Rec implements AdCallback {
        final List<String> log = new ArrayList<>();
        Object ad;
        boolean readyInCallback;

        public void onAdLoaded(String oid, int type, Object ad) {
            this.ad = ad;
            readyInCallback = AdManager.getInstance().isAdReady(oid);
            log.add("loaded");
        }

        public void onAdError(String oid, int type, String message) {
            log.add("error");
        }

        public void onAdClicked(String oid, int type) {
        }

        public void onAdImpression(String oid, int type) {
        }

        public void onAdOpened(String oid, int type, Object ad) {
        }

        public void onAdClosed(String oid, int type, Object ad) {
            log.add("closed:" + oid);
        }

        int closed() {
            int n = 0;
            for (String s : log) if (s.startsWith("closed")) n++;
            return n;
        }
    }

    private void closeBroadcast(String oid) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AdManager.ACTION_CLOSE_NATIVE_AD)
                .putExtra(AdManager.EXTRA_NATIVE_AD_OID, oid));
        ShadowLooper.idleMainLooper();
    }

    private AdmobNativeInterstitialAdActivity openInterstitial(String oid, Rec rec, Double rating) throws Exception {
        ads.loadNativeInterstitial(oid, rec);
        ShadowLooper.idleMainLooper();
        if (rating != null) {
            final UnifiedNativeAd plain = (UnifiedNativeAd) rec.ad;
            Field cache = AdManager.class.getDeclaredField("loadedAds");
            cache.setAccessible(true);
            Object cached = ((java.util.Map<?, ?>) cache.get(ads)).get(oid);
            Field ad = cached.getClass().getDeclaredField("ad");
            ad.setAccessible(true);
            ad.set(cached, new UnifiedNativeAd(plain.getHeadline(), plain.getBody(), plain.getCallToAction(), plain.getIcon(), null) {
                @Override
                public Double getStarRating() {
                    return rating;
                }
            });
        }
        ads.openNativeInterstitial(app, oid);
        Intent next = shadowOf(app).getNextStartedActivity();
        return AppStart.start(AdmobNativeInterstitialAdActivity.class, next);
    }

    // Job 1: MainActivity's fetch reads the address setting; the app answers from what the server sent.
    @Test
    public void homeScreenFetchesConfigAndSecurityTileOpensTarget() throws Exception {
        assertEquals("", RemoteConfig.getTargetAppName());
        assertNull(RemoteConfig.getNaaiConfig());
        assertNull(RemoteConfig.getAdUiConfig());
        assertEquals(CleanPolicy.POLICY_SECURITY, CleanPolicy.getPolicy());
        serve(200, CONFIG);

        Activity main = AppStart.start(MainActivity.class, new Intent(app, MainActivity.class));
        await(() -> !RemoteConfig.getTargetAppName().isEmpty());
        assertEquals(1, hits.get());
        assertEquals("com.example.security", RemoteConfig.getTargetAppName());
        assertEquals("n-cleaner", RemoteConfig.getNaaiConfig().getString("cleaner_oid"));
        assertEquals("u-booster", RemoteConfig.getAdUiConfig().getString("booster_oid"));

        main.findViewById(R.id.trafficGuideContainer).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AntiVirusActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.example.security", opened.getStringExtra("package_name"));
    }

    // Job 1 rules: only a good response replaces the config; startIfDue keeps to the interval; a start loads it.
    @Test
    public void failedFetchKeepsLastGoodAndRefreshOnlyWhenDue() throws Exception {
        serve(200, CONFIG);
        assertTrue(ConfigFetcher.fetch(app).get());
        String[][] bad = {{"200", "{\"target_app\":\"x\""}, {"200", "[1]"}, {"200", ""}, {"500", "{\"mode\":1}"}};
        for (String[] b : bad) {
            serve(Integer.parseInt(b[0]), b[1]);
            assertFalse(b[1], ConfigFetcher.fetch(app).get());
        }
        assertEquals("com.example.security", RemoteConfig.getTargetAppName());

        serve(200, "{\"mode\":1}");
        int before = hits.get();
        assertFalse(ConfigRequestService.startIfDue(app));
        long now = System.currentTimeMillis();
        SystemUtils.putLongPref(app, now - 5 * HOUR, ScreenConfigManager.KEY_CONFIG_TIME);
        assertFalse(ConfigRequestService.startIfDue(app));
        assertEquals(before, hits.get());
        SystemUtils.putLongPref(app, now - 7 * HOUR, ScreenConfigManager.KEY_CONFIG_TIME);
        assertTrue(ConfigRequestService.startIfDue(app));
        await(() -> CleanPolicy.getPolicy() == CleanPolicy.POLICY_APP_LOCK);
        assertEquals(CleanPolicy.POLICY_APP_LOCK, CleanPolicy.getPolicy());
        assertEquals("", RemoteConfig.getTargetAppName());

        server.stop(0);
        server = null;
        assertFalse(ConfigFetcher.fetch(app).get());
        Field memory = RemoteConfig.class.getDeclaredField("config");
        memory.setAccessible(true);
        memory.set(null, new JSONObject());
        restart();
        assertEquals(CleanPolicy.POLICY_APP_LOCK, CleanPolicy.getPolicy());
    }

    // Job 2: naai config, then ad-ui config, then the campaign's map, then the defaults.
    @Test
    public void adUnitIdPrecedence() throws Exception {
        serve(200, CONFIG);
        assertTrue(ConfigFetcher.fetch(app).get());
        assertEquals("n-cleaner", ads.getAdUnitId("cleaner_oid"));
        assertEquals("u-booster", ads.getAdUnitId("booster_oid"));
        assertEquals("YOUR_ADMOB_NATIVE_AD_UNIT_ID", ads.getAdUnitId("cooler_oid"));
        assertEquals("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", ads.getAdUnitId("wifi_oid"));
        assertNull(ads.getAdUnitId("unknown_oid"));
        for (String c : new String[]{"FB", "adw", "Tyroo"}) {
            campaign("{\"campaign\":\"" + c + "\"}");
            assertEquals(c, "", ads.getAdUnitId("cooler_oid"));
            assertNull(c, ads.getAdUnitId("wifi_oid"));
            assertEquals(c, "u-booster", ads.getAdUnitId("booster_oid"));
        }
        campaign("{\"campaign\":\"fb\"}");
        assertEquals("YOUR_ADMOB_NATIVE_AD_UNIT_ID", ads.getAdUnitId("cooler_oid"));
    }

    // Job 3: cached under the oid before the callback, given once, not after an hour; empty id fails.
    @Test
    public void loadedAdsAreCachedOnceAndExpireAfterAnHour() {
        Rec nat = new Rec(), inter = new Rec(), empty = new Rec(), emptyInter = new Rec();
        ads.loadNativeAd("cleaner_oid", nat);
        ads.loadInterstitial("wifi_interstitial_oid", inter);
        ads.loadNativeAd("applock_oid", empty);
        ads.loadInterstitial("applock_oid", emptyInter);
        assertFalse(ads.isAdReady("cleaner_oid"));
        ShadowLooper.idleMainLooper();
        assertTrue(nat.readyInCallback && inter.readyInCallback);
        assertEquals(Collections.singletonList("error"), empty.log);
        assertEquals(Collections.singletonList("error"), emptyInter.log);
        assertFalse(ads.isAdReady("applock_oid"));
        assertSame(nat.ad, ads.takeAd("cleaner_oid"));
        assertNull(ads.takeAd("cleaner_oid"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HOUR - 1));
        assertTrue(ads.isAdReady("wifi_interstitial_oid"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(ads.isAdReady("wifi_interstitial_oid"));
        assertNull(ads.takeAd("wifi_interstitial_oid"));
    }

    // Job 3: the home screen opens a loaded native interstitial; closing reports onAdClosed once.
    @Test
    public void homeScreenShowsNativeInterstitialAndCloseReportsOnce() throws Exception {
        Rec rec = new Rec();
        ads.loadNativeInterstitial(OPEN_SELF, rec);
        ShadowLooper.idleMainLooper();
        Activity main = AppStart.start(MainActivity.class, new Intent(app, MainActivity.class));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AdmobNativeInterstitialAdActivity.class.getName(), next.getComponent().getClassName());
        Activity ad = AppStart.start(AdmobNativeInterstitialAdActivity.class, next);
        TextView title = ad.findViewById(R.id.ad_title_tv);
        assertEquals(((UnifiedNativeAd) rec.ad).getHeadline(), title.getText().toString());
        assertTrue(title.isShown());
        assertNull(ad.findViewById(R.id.smallStub));
        assertNotNull(ad.findViewById(R.id.bigStub));
        assertEquals(View.INVISIBLE, ad.findViewById(R.id.appinstall_stars).getVisibility());
        assertFalse(ads.isAdReady(OPEN_SELF));

        ad.findViewById(R.id.close_interstitial_btn).performClick();
        assertTrue(ad.isFinishing());
        closeBroadcast(OPEN_SELF);
        assertEquals(1, rec.closed());
    }

    // Job 3 rules: tall screens take the big layout, rating shows from 3.5, close broadcast for its own oid only.
    @Test
    public void nativeInterstitialLayoutRatingAndCloseBroadcast() throws Exception {
        RuntimeEnvironment.setQualifiers("w360dp-h720dp");
        Rec low = new Rec();
        Activity first = openInterstitial("cleaner_oid", low, 3.4);
        assertNull(first.findViewById(R.id.bigStub));
        assertNotNull(first.findViewById(R.id.smallStub));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.appinstall_stars).getVisibility());
        closeBroadcast(OPEN_SELF);
        assertFalse(first.isFinishing());
        closeBroadcast("cleaner_oid");
        assertTrue(first.isFinishing());
        assertEquals(1, low.closed());

        Activity second = openInterstitial(OPEN_SELF, new Rec(), 3.5);
        RatingBar stars = second.findViewById(R.id.appinstall_stars);
        assertEquals(View.VISIBLE, stars.getVisibility());
        assertEquals(3.5f, stars.getRating(), 0.01f);
    }

    // Job 4: user properties, version change only after a stored version, first start and first open once.
    @Test
    public void appStartRecordsAnalyticsOnce() throws Exception {
        String firstOpen = "CATEGORY_FIRST_OPEN_" + SystemUtils.getAppVersionName(app);
        int opens = events(firstOpen).size();
        int versions = events("gp_version_0.9").size();
        long firstStart = SystemUtils.getLongPref(app, 0L, "FIRST_START_TIME_KEY");
        assertTrue(firstStart > 0);
        assertEquals("", SystemUtils.getStringPref(app, "", "app_version_name"));
        idleAll();
        assertEquals(opens + 1, events(firstOpen).size());
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        assertEquals("default", analytics.getUserProperties().get("channel"));
        assertEquals("gp", analytics.getUserProperties().get("store"));

        SystemUtils.putStringPref(app, "0.9", "app_version_name");
        campaign("{\"campaign\":\"Tyroo\"}");
        KoalaApplication second = restart();
        assertEquals("Tyroo", analytics.getUserProperties().get("channel"));
        List<AnalyticsEvent> changed = events("gp_version_0.9");
        assertEquals(versions + 1, changed.size());
        assertEquals("0.9_1.0", changed.get(changed.size() - 1).params.get("action"));
        assertEquals("1.0", SystemUtils.getStringPref(app, "", "app_version_name"));
        assertEquals(firstStart, second.getFirstStartTime());
        idleAll();
        assertEquals("default", analytics.getUserProperties().get("channel"));
        assertEquals(opens + 1, events(firstOpen).size());
    }
}
