/*
 * Robolectric tests that reach the home screen through the launcher start and check the memory
 * ring, the third tile, the drawer entries, the temperature unit setting, rating and the start-up
 * side effects. setUp marks the privacy policy as agreed, empties the config address and loads the
 * stored screen config. It then takes the open-self ad that start-up loads, so home() opens no
 * interstitial unless a test loads one. Finally it seeds memory use at 40%. home() follows the
 * launch to MainActivity. Tests that change stored config call ScreenConfigManager.init again
 * before calling home().
 */
package com.xxx.czean.mazzer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.xxx.czean.mazzer.applock.ui.AppLockUnlockActivity;
import com.xxx.czean.mazzer.config.remote.ScreenConfigManager;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xxx.czean.mazzer.manager.AdmobNativeInterstitialAdActivity;
import com.xxx.czean.mazzer.manager.NotificationHelper;
import com.xxx.czean.mazzer.service.BoostService;
import com.xxx.czean.mazzer.service.MobileInfoObserveService;
import com.xxx.czean.mazzer.wifi.WifiScanResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen, drawer, settings, rating — each through the launcher start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static final String OPEN_SELF = "native_interstitial_open_self_oid";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Agreed ahead of time so the launch path in home() ends at MainActivity.
        SystemUtils.putBooleanPref(app, true, "privacy_policy_agreed");
        // An empty address, as in ConfigAdsTest's setUp, so home starts no fetch.
        SystemUtils.putStringPref(app, "", "config_url");
        // Reads the stored config into the screen manager. The third-tile test calls it again
        // after writing a new config.
        ScreenConfigManager.init(app);
        ShadowLooper.idleMainLooper(); // the open-self ad that the app loads at start
        // Dropping the cached ad keeps home() from opening the interstitial.
        // creationPostsResidentNotification… reloads it on purpose.
        AdManager.getInstance().takeAd(OPEN_SELF);
        usedMemory(40);
    }

    /** Seeds the device memory so that {@code percent} of the total is in use. */
    private void usedMemory(int percent) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // A first total is set so SystemUtils can report one, since the total it reports is what
        // the ring divides by.
        info.totalMem = 4000000000L;
        shadowOf(am).setMemoryInfo(info);
        long total = SystemUtils.getTotalMemory(app);
        info.totalMem = total;
        // Used memory is rounded up so the ring never reads below percent. With a total of
        // 4,000,000,000 and 40, used is (160,000,000,000 + 99) / 100 = 1,600,000,000.
        info.availMem = total - (total * percent + 99) / 100;
        shadowOf(am).setMemoryInfo(info);
    }

    private MainActivity home() throws Exception {
        return (MainActivity) AppStart.follow(AppStart.launch());
    }

    private void installHandler(String action, String scheme) {
        // Registers an activity with a filter for the action, the default category and the scheme.
        // Before this call nothing resolves, so a click starts nothing.
        ComponentName c = new ComponentName("com.handler." + scheme, "Handler");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(c, filter);
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Lets the drawer's slide finish: Robolectric runs its scroller only when the window is drawn. */
    private static void settle(Activity a) {
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        View decor = a.getWindow().getDecorView();
        // The bitmap is sized to the decor view so the draw covers the whole window, and the idle
        // that follows runs what the draw posted.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    private static String ringText(MainActivity main) {
        // progressText and progressColor are private fields on the ring view, read by reflection.
        return ReflectionHelpers.getField(main.findViewById(R.id.statusView), "progressText");
    }

    private static int ringColor(MainActivity main) {
        return (Integer) ReflectionHelpers.getField(main.findViewById(R.id.statusView), "progressColor");
    }

    private void assertTheme(MainActivity main, int colorRes) {
        int color = app.getColor(colorRes);
        assertEquals(color, ringColor(main));
        assertEquals(color, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(color, ((ColorDrawable) main.findViewById(R.id.navHeaderContainer).getBackground()).getColor());
        // The status bar colour is only compared by hue: red outweighs blue exactly when the red
        // theme is expected.
        int bar = main.getWindow().getStatusBarColor();
        assertEquals(colorRes == R.color.home_red, Color.red(bar) > Color.blue(bar));
    }

    @Test
    public void ringCountsUpToUsedMemoryAndTurnsRedAbove70() throws Exception {
        // The splash intent is peeked and the controller built by hand so a pre-draw listener can
        // be attached before the window is shown.
        Intent fromSplash = shadowOf(AppStart.launch()).peekNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, fromSplash)
                .create().start().resume();
        MainActivity main = controller.get();
        final View ring = main.findViewById(R.id.statusView);
        final Set<String> shown = new LinkedHashSet<>();
        ring.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                shown.add((String) ReflectionHelpers.getField(ring, "progressText"));
                return true;
            }
        });
        controller.visible();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // LinkedHashSet keeps the order of distinct texts. The ring starts at 0 and counts up by
        // one toward 40, drawing more than ten frames in 1.1 seconds.
        assertEquals("[0, 1, 2]", new ArrayList<>(shown).subList(0, 3).toString());
        assertEquals("40", ringText(main));
        assertTrue(shown.size() > 10);
        assertTheme(main, R.color.home_blue);

        usedMemory(85);
        main = home();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("85", ringText(main));
        // 85% turns the ring and theme red.
        assertTheme(main, R.color.home_red);

        usedMemory(70);
        main = home();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("70", ringText(main));
        // Exactly 70% stays blue, so red starts only above 70.
        assertTheme(main, R.color.home_blue);
    }

    @Test
    public void ringInfoLineFollowsTheRingWhenItIsResized() throws Exception {
        View ring = home().findViewById(R.id.statusView);
        String info = app.getString(R.string.memory_used);
        List<Float> xs = new ArrayList<>();
        for (int size : new int[]{400, 600}) {
            ring.layout(0, 0, size, size);
            // An anonymous Canvas records the x of the "memory used" line instead of drawing it.
            ring.draw(new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    if (text.equals(info)) xs.add(x);
                }
            });
        }
        // The ring grows by 200 px, and the line moves by 100, so it stays centred on the ring.
        assertEquals(100f, xs.get(1) - xs.get(0), 0.5f);
    }

    @Test
    public void thirdTileFollowsModeBadgeUntilClickedBackClosesDrawer() throws Exception {
        MainActivity main = home();
        ImageView icon = (ImageView) main.findViewById(R.id.trafficGuideIV);
        assertEquals(R.drawable.home_virus, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.security), ((TextView) main.findViewById(R.id.trafficGuideTV)).getText());
        // In the default mode the third tile is the security tile with its badge, and with no
        // target app its click starts nothing.
        assertEquals(View.VISIBLE, main.findViewById(R.id.trafficGuideTipIV).getVisibility());
        main.findViewById(R.id.trafficGuideContainer).performClick();
        assertNull(next(main));

        // Stored config with mode 1 turns the third tile into wifi boost without a badge, and it
        // opens the wifi scan screen.
        SystemUtils.putStringPref(app, "{\"mode\":1}", "remote_config_json");
        ScreenConfigManager.init(app);
        main = home();
        icon = (ImageView) main.findViewById(R.id.trafficGuideIV);
        assertEquals(R.drawable.ic_wifi_boost, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.wifi_boost), ((TextView) main.findViewById(R.id.trafficGuideTV)).getText());
        assertEquals(View.GONE, main.findViewById(R.id.trafficGuideTipIV).getVisibility());
        main.findViewById(R.id.trafficGuideContainer).performClick();
        assertEquals(WifiScanResultActivity.class.getName(), next(main).getComponent().getClassName());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ShadowLooper.idleMainLooper();
        // The first back only closes the open drawer, and the second finishes the activity.
        main.onBackPressed();
        settle(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndSurviveMissingApps() throws Exception {
        MainActivity main = home();
        // With no handler installed, the three entries start nothing and must not fail.
        for (int id : new int[]{R.id.feedbackContainer, R.id.policyContainer, R.id.updateContainer}) {
            main.findViewById(id).performClick();
            assertNull(next(main));
        }
        installHandler(Intent.ACTION_SENDTO, "mailto");
        installHandler(Intent.ACTION_VIEW, "https");
        main.findViewById(R.id.feedbackContainer).performClick();
        Intent mail = next(main);
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(app.getResources().getStringArray(R.array.feedback_email),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        main.findViewById(R.id.policyContainer).performClick();
        assertEquals(app.getString(R.string.terms_privacy), next(main).getDataString());
        main.findViewById(R.id.updateContainer).performClick();
        // With only an https handler, update opens the store web page. Once a market handler
        // exists, it uses the market link instead.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), next(main).getDataString());
        installHandler(Intent.ACTION_VIEW, "market");
        main.findViewById(R.id.updateContainer).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), next(main).getDataString());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.settingsContainer).performClick();
        settle(main);
        // Settings closes the drawer as well as opening its screen.
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(SettingActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.rateContainer).performClick();
        Intent rate = next(main);
        assertEquals(RatingStarActivity.class.getName(), rate.getComponent().getClassName());
        // The rating screen opens preset to 4 stars.
        assertEquals(4, rate.getIntExtra("stars", 0));
        main.findViewById(R.id.appLockContainer).performClick();
        assertEquals(AppLockUnlockActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void fahrenheitChosenInSettingsShowsOnCooler() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        // Hands the settings screen a BoostService binder when it binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoostService.class),
                Robolectric.setupService(BoostService.class).onBind(null));
        MainActivity main = home();
        main.findViewById(R.id.settingsContainer).performClick();
        Activity settings = AppStart.follow(main);
        TextView unit = (TextView) settings.findViewById(R.id.settingUnitTV);
        assertEquals(app.getString(R.string.cpu_temperature_centigrade), unit.getText());
        settings.findViewById(R.id.settingUnitContainer).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is Celsius, matching the default preference. Choosing item 1 stores 1, closes the
        // dialog and relabels the setting.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(1, SystemUtils.getIntPref(app, 0, "USER_SELECT_TEMPARETURE_UNIT"));
        assertEquals(app.getString(R.string.cpu_temperature_fahrenheit), unit.getText());

        main.findViewById(R.id.coolerContainer).performClick();
        Activity cooler = AppStart.follow(main);
        // 31.2°C × 9/5 + 32 = 88.16, shown as 88.2°F.
        assertEquals("88.2°F", ((TextView) cooler.findViewById(R.id.coolerTempTV)).getText().toString());
    }

    @Test
    public void fiveStarsOpenStoreWithHintTwoStarsOpenMail() throws Exception {
        installHandler(Intent.ACTION_SENDTO, "mailto");
        installHandler(Intent.ACTION_VIEW, "market");
        MainActivity main = home();
        main.findViewById(R.id.rateContainer).performClick();
        Activity rate = AppStart.follow(main);
        RatingBar bar = (RatingBar) rate.findViewById(R.id.ratingBar);
        assertEquals(4f, bar.getRating(), 0f);
        bar.setRating(0);
        rate.findViewById(R.id.rateBtn).performClick();
        // Zero stars starts nothing and keeps the screen open.
        assertNull(next(rate));
        assertFalse(rate.isFinishing());
        bar.setRating(5);
        rate.findViewById(R.id.rateBtn).performClick();
        Intent guide = next(rate);
        assertEquals(RatingGuideActivity.class.getName(), guide.getComponent().getClassName());
        // Five stars opens the rating hint first and then the market page, and finishes the rating
        // screen. The hint finishes itself within two seconds.
        assertEquals("market://details?id=" + app.getPackageName(), next(rate).getDataString());
        assertTrue(rate.isFinishing());
        Activity hint = AppStart.start(RatingGuideActivity.class, guide);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(hint.isFinishing());

        main.findViewById(R.id.rateContainer).performClick();
        rate = AppStart.follow(main);
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(2);
        rate.findViewById(R.id.rateBtn).performClick();
        Intent mail = next(rate);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(app.getResources().getStringArray(R.array.feedback_email),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Two stars opens only the feedback mail, with no store page after it.
        assertNull(next(rate));
    }

    @Test
    public void creationPostsResidentNotificationStartsServiceAndOpenSelfAdOnlyWhenLoaded() throws Exception {
        MainActivity main = home();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating home posts the resident notification on the resident channel and starts
        // MobileInfoObserveService.
        assertEquals("resident", shadowOf(nm).getNotification(NotificationHelper.RESIDENT_ID).getChannelId());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MobileInfoObserveService.class.getName(), service.getComponent().getClassName());
        MobileInfoObserveService running = Robolectric.buildService(MobileInfoObserveService.class, service)
                .create().startCommand(0, 1).get();
        // The started service runs in the foreground under the same resident notification id.
        assertEquals(NotificationHelper.RESIDENT_ID, shadowOf(running).getLastForegroundNotificationId());
        // setUp took the open-self ad, so this start opens no interstitial.
        assertNull(next(main));

        ((KoalaApplication) app).initAds();
        // initAds loads the open-self ad again, and the second home start opens it with the oid in
        // the intent.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        main = home();
        Intent ad = next(main);
        assertEquals(AdmobNativeInterstitialAdActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(OPEN_SELF, ad.getStringExtra(AdManager.EXTRA_NATIVE_AD_OID));
    }
}
