/*
 * Drives the home screen's third tile through Robolectric under the two remote config modes. In
 * mode 0 the tile opens a security scan whose one threat leads to a target app or to its store
 * page. In mode 1 it opens the Wi-Fi off screen or the boost result. Each test writes a config,
 * builds the home screen from the splash and clicks the tile, then builds each next screen from
 * the intent the previous one queued, checking its class first. The choreographer is paused in
 * setUp, so animations advance only through idle(), which lets tests assert a scan percentage or a
 * finished boost at chosen clock points. The wifi and connectivity shadows are shared state that
 * connect(), setConnected() and supplicant() change between steps.
 */
package com.xxx.czean.mazzer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.koala.analytics.module.AnalyticsEvent;
import com.koala.analytics.module.AnalyticsManager;
import com.xxx.czean.mazzer.config.remote.ScreenConfigManager;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xxx.czean.mazzer.result.ResultFlowFragment;
import com.xxx.czean.mazzer.security.AntiVirusActivity;
import com.xxx.czean.mazzer.security.IntroDialogFragment;
import com.xxx.czean.mazzer.wifi.WifiOffActivity;
import com.xxx.czean.mazzer.wifi.WifiScanResultActivity;
import com.xyz.animations.transition.TransitionOverlay;
import com.xyz.view.BoostAnimView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's third tile, security scan and wifi boost. */
@RunWith(RobolectricTestRunner.class)
public class SecurityWifiTest {
    /**
     * Used as target_app in the config and expected as the package in the store link and launch
     * intents; it is installed only when a test calls installApp.
     */
    private static final String TARGET = "com.sec.target";
    private Context app;
    private WifiManager wifi;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Frames only run when the test moves the clock, so timed animations can be watched.
        ShadowChoreographer.setPaused(true);
        SystemUtils.putBooleanPref(app, true, "privacy_policy_agreed");
        SystemUtils.putStringPref(app, "", "config_url");
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // AdManager is a single instance kept across tests, so the wifi slots are taken first; the
        // isAdReady checks in the wifi tests then reflect what loads during that test.
        AdManager.getInstance().takeAd("wifi_oid");
        AdManager.getInstance().takeAd("wifi_interstitial_oid");
        ShadowLooper.idleMainLooper(); // the open-self ad that the app loads at start
        AdManager.getInstance().takeAd("native_interstitial_open_self_oid");
    }

    /** Moves the clock frame by frame (a paused choreographer draws one frame per clock step). */
    private static void idle(long ms) {
        // Each pass advances 16 ms, rounding up: idle(100) runs seven passes (t = 0 to 96), 112 ms
        // in all, and idle(10) runs one pass of 16 ms.
        for (long t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    private void config(String json) {
        // The JSON goes into the stored pref and init rereads it, so this must run before home(),
        // whose tile label depends on the mode (Security for 0, Wi-Fi Boost for 1 in these tests).
        SystemUtils.putStringPref(app, json, "remote_config_json");
        ScreenConfigManager.init(app);
    }

    private Activity home() throws Exception {
        Activity splash = AppStart.launch();
        // Each idle lets the screen just built run its posted work before its next started
        // activity is read.
        idle(100);
        Activity main = AppStart.follow(splash);
        idle(100);
        return main;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Activity from) {
        // Takes the oldest queued start of this activity, so each call consumes one intent; the
        // class check fails clearly instead of building the wrong screen, and a null here means
        // nothing was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Built from the queued intent so its extras reach onCreate; setup runs create through
        // resume before the 100 ms idle.
        ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        idle(100);
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void installApp(String pkg, boolean launchable) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // A launchable app gets a MAIN/LAUNCHER activity named pkg.Main so launch-intent lookups
        // resolve it; the second test expects the target's package to start once this is done.
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Registers an activity for ACTION_VIEW with the https scheme and DEFAULT category so a store
     * link can resolve; only the first test installs it.
     */
    private void installBrowser() {
        ComponentName browser = new ComponentName("com.browser", "com.browser.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Counts CATEGORY_GUIDE events whose action is click_icon; tests compare against a count taken
     * just before the click, since the log may already hold events.
     */
    private int clickEvents() {
        int n = 0;
        for (AnalyticsEvent e : AnalyticsManager.getEvents()) {
            if ("CATEGORY_GUIDE".equals(e.name) && "click_icon".equals(e.params.get("action"))) n++;
        }
        return n;
    }

    private IntroDialogFragment intro(Activity a) {
        // Assumes the intro dialog is the first fragment in the support manager; index 0 throws if
        // no fragment was added.
        return (IntroDialogFragment) ((FragmentActivity) a).getSupportFragmentManager().getFragments().get(0);
    }

    private void connect(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With a null SSID the shadow's default is kept, which the unknown-SSID test relies on to
        // find the boost title hidden.
        if (ssid != null) shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        setConnected(true);
    }

    private void setConnected(boolean on) {
        // Sets the TYPE_WIFI entry with both the detailed and the coarse state following on; the
        // info is always marked available.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private void supplicant(SupplicantState state) {
        // Sends the broadcast the system sends on a supplicant change; the cast to Parcelable
        // selects the putExtra overload for SupplicantState, and the 100 ms idle lets the
        // receivers' work run.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state));
        idle(100);
    }

    /** The app icons load on a background thread before the animation starts on the main one. */
    private static void startBoost(BoostAnimView boost) throws InterruptedException {
        // Sleeps 10 ms of real time so the icon thread can finish, then advances the looper one 16
        // ms step so the posted start can run; after 500 tries, about 5 s, it returns and leaves
        // the caller's assertion to fail.
        for (int i = 0; i < 500 && !boost.isAnimating(); i++) {
            Thread.sleep(10);
            idle(10);
        }
    }

    @Test
    public void securityScanForMissingTargetLeadsToItsStorePage() throws Exception {
        // Mode 0 with a target that is not installed, so the scan's threat must lead to the store
        // page; a browser is installed so that link can resolve.
        config("{\"mode\":0,\"target_app\":\"" + TARGET + "\"}");
        installBrowser();
        Activity main = home();
        assertEquals("Security", text(main, R.id.trafficGuideTV));
        int clicks = clickEvents();
        main.findViewById(R.id.trafficGuideContainer).performClick();
        assertEquals(clicks + 1, clickEvents());
        Activity scan = open(AntiVirusActivity.class, main).get();
        // idle(2500) advances 2512 ms, which is mid-scan: the percentage must be strictly between
        // 10 and 90, with no threat found yet.
        idle(2500);
        String percent = text(scan, R.id.progressTV);
        // Drops the last character, the percent sign: "42%" becomes 42.
        int p = Integer.parseInt(percent.substring(0, percent.length() - 1));
        assertTrue(percent, p > 10 && p < 90);
        assertEquals("0 threats found", text(scan, R.id.scanningThreatNumTV));
        assertEquals(View.GONE, scan.findViewById(R.id.dangerContainer).getVisibility());
        // Another 4000 ms, about 6.5 s in all, ends the scan: the counter shows one threat, the
        // scanning view is gone and the danger view with one row is shown.
        idle(4000);
        assertEquals("1 threats found", text(scan, R.id.scanningThreatNumTV));
        assertEquals(View.GONE, scan.findViewById(R.id.scanningContainer).getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.dangerContainer).getVisibility());
        assertEquals("1 threats found", text(scan, R.id.threatNumTV));
        RecyclerView list = scan.findViewById(R.id.threatsRV);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Real-time protection is off",
                ((TextView) list.getChildAt(0).findViewById(R.id.titleTV)).getText().toString());

        scan.findViewById(R.id.resolveBtn).performClick();
        idle(100);
        IntroDialogFragment dialog = intro(scan);
        ((View) dialog.getDialog().findViewById(R.id.introTV).getParent()).performClick();
        idle(100);
        // The store intent is expected in the application's queue rather than the scan activity's.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + TARGET), store.getData());
        // The dialog is expected to be dismissed once the link is opened.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void installedTargetOpensInsteadOfTheDialogAndWithoutBrowserTheDialogOpensIt() throws Exception {
        // No browser is installed here, so the dialog's only way out is the installed target.
        config("{\"mode\":0,\"target_app\":\"" + TARGET + "\"}");
        Activity main = home();
        main.findViewById(R.id.trafficGuideContainer).performClick();
        Activity scan = open(AntiVirusActivity.class, main).get();
        idle(6000);
        RecyclerView list = scan.findViewById(R.id.threatsRV);
        // The row's own action button opens the same intro dialog as the resolve button.
        list.getChildAt(0).findViewById(R.id.actionBtn).performClick();
        idle(100);
        IntroDialogFragment dialog = intro(scan);
        // The user installs the target meanwhile; there is no browser for the store link.
        installApp(TARGET, true);
        ((View) dialog.getDialog().findViewById(R.id.introTV).getParent()).performClick();
        idle(100);
        // Once the target is launchable, the dialog click starts the target's package.
        assertEquals(TARGET, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());

        // With the target installed, the row button, the resolve button and the home tile each
        // start it directly from their own activity, with no dialog.
        list.getChildAt(0).findViewById(R.id.actionBtn).performClick();
        assertEquals(TARGET, shadowOf(scan).getNextStartedActivity().getComponent().getPackageName());
        scan.findViewById(R.id.resolveBtn).performClick();
        assertEquals(TARGET, shadowOf(scan).getNextStartedActivity().getComponent().getPackageName());

        main.findViewById(R.id.trafficGuideContainer).performClick();
        assertEquals(TARGET, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void emptyOrAppLockGuideTargetOnlyLogsTheClick() throws Exception {
        // Both targets run in one test, each with a fresh home screen; the loop's target serves as
        // the assertion message.
        for (String target : new String[]{"", "app_lock_guide"}) {
            config("{\"mode\":0,\"target_app\":\"" + target + "\"}");
            // Resets the flag each round so the check below proves that this click set it.
            SystemUtils.putBooleanPref(app, false, "traffic_tip_clicked");
            Activity main = home();
            int clicks = clickEvents();
            main.findViewById(R.id.trafficGuideContainer).performClick();
            assertEquals(target, clicks + 1, clickEvents());
            assertNull(target, shadowOf(main).getNextStartedActivity());
            assertTrue(SystemUtils.getBooleanPref(app, false, "traffic_tip_clicked"));
        }
    }

    @Test
    public void wifiOffTurnOnThenBoostWithSsidAndInterstitial() throws Exception {
        // Mode 1 with wifi disabled and disconnected, so the tile opens the Wi-Fi off screen.
        config("{\"mode\":1}");
        // Twenty non-launchable apps give the boost view icons to show; the view is still expected
        // to hold 3 + 15 children.
        for (int i = 0; i < 20; i++) installApp("com.example.app" + i, false);
        wifi.setWifiEnabled(false);
        setConnected(false);
        Activity main = home();
        assertEquals("Wi-Fi Boost", text(main, R.id.trafficGuideTV));
        main.findViewById(R.id.trafficGuideContainer).performClick();
        Activity off = open(WifiOffActivity.class, main).get();
        off.findViewById(R.id.turn_on_wifi).performClick();
        assertTrue(wifi.isWifiEnabled());
        // A connection and then a COMPLETED supplicant state are both in place before the off
        // screen is expected to finish and queue the result screen.
        connect("HomeNet");
        supplicant(SupplicantState.COMPLETED);
        assertTrue(off.isFinishing());

        ActivityController<WifiScanResultActivity> c = open(WifiScanResultActivity.class, off);
        WifiScanResultActivity scan = c.get();
        c.windowFocusChanged(true);
        BoostAnimView boost = scan.findViewById(R.id.boostAnimView);
        startBoost(boost);
        assertTrue(boost.isAnimating());
        assertEquals(3 + 15, boost.getChildCount());
        // The title names the SSID set by connect, and both ad slots are expected to have loaded
        // while the boost runs.
        assertEquals("Connected to HomeNet", boost.getTitleTV().getText().toString());
        assertEquals("Boosting…", boost.getStatusTV().getText().toString());
        assertTrue(AdManager.getInstance().isAdReady("wifi_oid"));
        assertTrue(AdManager.getInstance().isAdReady("wifi_interstitial_oid"));

        // After 8 s the boost has ended: the done view replaces it, the interstitial has been
        // consumed, a TransitionOverlay was started and the result flow stays hidden.
        idle(8000);
        assertEquals(View.GONE, boost.getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.doneContainer).getVisibility());
        assertEquals("Wi-Fi boosted", text(scan, R.id.doneValueTV));
        assertFalse(AdManager.getInstance().isAdReady("wifi_interstitial_oid"));
        assertEquals(TransitionOverlay.class.getName(),
                shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, scan.findViewById(R.id.wifiResultFlowContainer).getVisibility());
    }

    @Test
    public void wifiOnUnknownSsidAndFailedInterstitialShowResultFlow() throws Exception {
        // Mode 1 with wifi_interstitial_oid overridden under ad_ui, so the interstitial is
        // expected to fail and the result flow to appear instead.
        config("{\"mode\":1,\"ad_ui\":{\"wifi_interstitial_oid\":\"\"}}");
        wifi.setWifiEnabled(true);
        // Connected with no SSID set, so the boost title is expected to be hidden.
        connect(null);
        Activity main = home();
        main.findViewById(R.id.trafficGuideContainer).performClick();
        ActivityController<WifiScanResultActivity> c = open(WifiScanResultActivity.class, main);
        WifiScanResultActivity scan = c.get();
        c.windowFocusChanged(true);
        BoostAnimView boost = scan.findViewById(R.id.boostAnimView);
        startBoost(boost);
        assertEquals(View.INVISIBLE, boost.getTitleTV().getVisibility());
        // One second later the result flow container holds a ResultFlowFragment showing the
        // boosted text.
        idle(1000);
        ViewGroup flow = scan.findViewById(R.id.wifiResultFlowContainer);
        assertEquals(View.VISIBLE, flow.getVisibility());
        assertTrue(scan.getSupportFragmentManager().findFragmentById(R.id.wifiResultFlowContainer) instanceof ResultFlowFragment);
        assertEquals("Wi-Fi boosted", text(scan, R.id.resultFlowInfoSizeTV));
    }

    @Test
    public void wifiOffOpensResultOnlyWhenConnected() throws Exception {
        config("{\"mode\":1}");
        wifi.setWifiEnabled(false);
        setConnected(false);
        Activity main = home();
        main.findViewById(R.id.trafficGuideContainer).performClick();
        ActivityController<WifiOffActivity> c = open(WifiOffActivity.class, main);
        WifiOffActivity off = c.get();
        // Handshake done but not connected, and connected but still associating: stays.
        supplicant(SupplicantState.COMPLETED);
        connect("HomeNet");
        // A connected network whose supplicant is still associating must not open the result yet.
        supplicant(SupplicantState.ASSOCIATING);
        assertNull(shadowOf(off).getNextStartedActivity());
        assertFalse(off.isFinishing());
        // Back from the system's wifi panel already connected.
        c.pause().resume();
        // On resume the off screen rechecks the connection, finds it up, queues the result screen
        // and finishes itself.
        assertEquals(WifiScanResultActivity.class.getName(),
                shadowOf(off).getNextStartedActivity().getComponent().getClassName());
        assertTrue(off.isFinishing());
    }
}
