package com.xxx.czean.mazzer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.xxx.czean.mazzer.config.remote.ScreenConfigManager;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.wifi.WifiOffActivity;
import com.xxx.czean.mazzer.wifi.WifiScanResultActivity;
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

@RunWith(RobolectricTestRunner.class)
public class SecurityWifiTest {
    Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
        SystemUtils.putBooleanPref(app, true, "privacy_policy_agreed");
        SystemUtils.putStringPref(app, "", "config_url");
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    void config(String json) {
        SystemUtils.putStringPref(app, json, "remote_config_json");
        ScreenConfigManager.init(app);
    }

    Activity home() throws Exception {
        Activity splash = AppStart.launch();
        idle(100);
        Activity main = AppStart.follow(splash);
        idle(100);
        return main;
    }

    <T extends Activity> ActivityController<T> open(Class<T> type, Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        idle(100);
        return c;
    }

    @Test
    public void exploreWifi() throws Exception {
        config("{\"mode\":1}");
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Activity main = home();
        AppStart.shot(main, "sw-w0");
        main.findViewById(R.id.trafficGuideContainer).performClick();
        Activity off = open(WifiOffActivity.class, main).get();
        AppStart.shot(off, "sw-w1");
        off.findViewById(R.id.turn_on_wifi).performClick();
        System.out.println("enabled " + wm.isWifiEnabled() + " next " + shadowOf(off).peekNextStartedActivity());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        idle(100);
        System.out.println("finishing " + off.isFinishing());
        ActivityController<WifiScanResultActivity> c = open(WifiScanResultActivity.class, off);
        Activity scan = c.get();
        c.windowFocusChanged(true);
        System.out.println("focus " + scan.hasWindowFocus());
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            idle(500);
            BoostAnimView bv = scan.findViewById(R.id.boostAnimView);
            System.out.println(i + " anim " + bv.isAnimating() + " vis " + bv.getVisibility() + " title " + bv.getTitleTV().getText() + " children " + bv.getChildCount()
               + " done " + scan.findViewById(R.id.doneContainer).getVisibility() + " flow " + scan.findViewById(R.id.wifiResultFlowContainer).getVisibility() + " started " + shadowOf(scan).peekNextStartedActivity());
            if (i == 1) AppStart.shot(scan, "sw-w2");
        }
        AppStart.shot(scan, "sw-w3");
    }

    @Test
    public void exploreFail() throws Exception {
        config("{\"mode\":1,\"ad_ui\":{\"wifi_interstitial_oid\":\"\"}}");
        for (int k = 0; k < 20; k++) {
            android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
            pi.packageName = "com.example.app" + k;
            pi.applicationInfo = new android.content.pm.ApplicationInfo();
            pi.applicationInfo.packageName = pi.packageName;
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        Activity main = home();
        main.findViewById(R.id.trafficGuideContainer).performClick();
        ActivityController<WifiScanResultActivity> c = open(WifiScanResultActivity.class, main);
        Activity scan = c.get();
        c.windowFocusChanged(true);
        for (int i = 0; i < 16; i++) {
            Thread.sleep(100);
            idle(500);
            BoostAnimView bv = scan.findViewById(R.id.boostAnimView);
            android.view.ViewGroup flow = scan.findViewById(R.id.wifiResultFlowContainer);
            System.out.println(i + " anim " + bv.isAnimating() + " vis " + bv.getVisibility() + " title " + bv.getTitleTV().getVisibility() + "/" + bv.getTitleTV().getText() + " children " + bv.getChildCount()
               + " done " + scan.findViewById(R.id.doneContainer).getVisibility() + "/" + scan.findViewById(R.id.doneContainer).getAlpha() + " flow " + flow.getVisibility() + " flowkids " + flow.getChildCount() + " started " + shadowOf(scan).peekNextStartedActivity());
            if (i == 1) AppStart.shot(scan, "sw-f2");
        }
        AppStart.shot(scan, "sw-f3");
    }
}
