package com.xxx.czean.mazzer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.xxx.czean.mazzer.config.remote.ScreenConfigManager;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.security.AntiVirusActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        SystemUtils.putBooleanPref(app, true, "privacy_policy_agreed");
        SystemUtils.putStringPref(app, "", "config_url");
    }

    void config(String json) {
        SystemUtils.putStringPref(app, json, "remote_config_json");
        ScreenConfigManager.init(app);
    }

    Activity home() throws Exception {
        return AppStart.follow(AppStart.launch());
    }

    @Test
    public void explore() throws Exception {
        config("{\"mode\":0,\"target_app\":\"com.sec.target\"}");
        Activity main = home();
        main.findViewById(R.id.trafficGuideContainer).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("NEXT " + next);
        long t0=System.currentTimeMillis();
        System.out.println("before " + android.os.SystemClock.uptimeMillis() + " looperMode " + org.robolectric.annotation.LooperMode.Mode.class);
        org.robolectric.android.controller.ActivityController<AntiVirusActivity> c = org.robolectric.Robolectric.buildActivity(AntiVirusActivity.class, next).create();
        System.out.println("created " + android.os.SystemClock.uptimeMillis() + " " +((TextView) c.get().findViewById(R.id.progressTV)).getText()+" "+(System.currentTimeMillis()-t0));
        c.start().postCreate(null).resume();
        System.out.println("resumed " + android.os.SystemClock.uptimeMillis() + " " +((TextView) c.get().findViewById(R.id.progressTV)).getText()+" "+(System.currentTimeMillis()-t0));
        c.visible();
        System.out.println("visible " + android.os.SystemClock.uptimeMillis() + " " +((TextView) c.get().findViewById(R.id.progressTV)).getText()+" "+(System.currentTimeMillis()-t0));
        Activity av = org.robolectric.Robolectric.buildActivity(AntiVirusActivity.class, next).setup().get();
        for (int i = 0; i < 8; i++) {
            System.out.println(android.os.SystemClock.uptimeMillis()+" P " + ((TextView) av.findViewById(R.id.progressTV)).getText() + " " + ((TextView) av.findViewById(R.id.scanningThreatNumTV)).getText()+" "+(System.currentTimeMillis()-t0));
            ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        }
    }
}
