/*
 * Robolectric tests that open the CPU cooler from the home tile, from the cooler notification and
 * from the cooler guide window. They reuse BoostTest's application, preparation, app installs and
 * lookup helpers. setUp sets the unit preference to 0, which the assertions show as Celsius.
 * battery posts the sticky battery broadcast whose temperature, in tenths of a degree, the cooler
 * reads. drop formats a result's cooling amount the same way the result screen shows it.
 */
package com.xxx.czean.mazzer;

import android.app.*;
import android.content.*;
import android.os.BatteryManager;
import android.view.ViewGroup;

import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.view.GuideWindow;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import static com.xxx.czean.mazzer.BoostTest.next;
import static com.xxx.czean.mazzer.BoostTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** CPU cooler from the home tile, the cooler notification and the cooler guide window. */
@RunWith(RobolectricTestRunner.class)
public class CoolerTest {
    private final Application app = BoostTest.app();

    @Before
    public void setUp() {
        BoostTest.prepare(60);
        SystemUtils.putIntPref(app, 0, "USER_SELECT_TEMPARETURE_UNIT");
    }

    /**
     * tenths is in tenths of a degree Celsius, so 312 shows as 31.2°C.
     */
    private void battery(int tenths) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths));
    }

    private String shownTemperature(Intent intent) {
        return text(AppStart.start(CoolerActivity.class, intent), R.id.coolerTempTV);
    }

    private static String drop(Intent result) {
        // Locale.US fixes the decimal point, so the expected text does not depend on the machine's
        // locale.
        return String.format(Locale.US, "%.1f", result.getFloatExtra("result", 0f));
    }

    @Test
    public void coolFromTileShowsTemperatureClosesAppsAndShowsDrop() throws Exception {
        BoostTest.addApp("com.example.game", "Game");
        BoostTest.addApp("com.example.video", "Video");
        // Usage access is refused here, and the cooler still lists the two installed apps.
        BoostTest.setUsageAccess(AppOpsManager.MODE_IGNORED);
        battery(312);
        Activity main = BoostTest.open(MainActivity.class);
        main.findViewById(R.id.coolerContainer).performClick();
        Activity cooler = AppStart.follow(main);
        assertEquals("31.2°C", text(cooler, R.id.coolerTempTV));
        // The status text counts the listed apps.
        assertEquals("2 apps are heating your phone", text(cooler, R.id.coolerStatusTV));
        assertEquals(2, ((ViewGroup) cooler.findViewById(R.id.coolerAppsContainer)).getChildCount());

        cooler.findViewById(R.id.coolerBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("com.example.video", BoostTest.killed());
        Intent result = shadowOf(cooler).getNextStartedActivity();
        assertEquals(CoolerResultActivity.class.getName(), result.getComponent().getClassName());
        float drop = result.getFloatExtra("result", 0f);
        // The cooling amount varies, so only its range of 1 to under 6 degrees is checked, and
        // later checks reuse the same value.
        assertTrue(drop >= 1f && drop < 6f);

        Activity done = AppStart.start(CoolerResultActivity.class, result);
        // The result screen shows the drop from the intent with one decimal.
        assertEquals(drop(result), text(done, R.id.doneValueTV));
        assertEquals("°C", text(done, R.id.doneUnitTV));
        assertEquals(app.getString(R.string.screens_cooled_down), text(done, R.id.doneHintTV));
        assertEquals("cooler_oid", BoostTest.resultFlowOid(done));
        // On the cooler's own result screen, the flow offers no cool card.
        assertNull(done.findViewById(R.id.flowCoolCard));

        // Right after cooling, the tile goes straight to the result screen instead of the cooler.
        main.findViewById(R.id.coolerContainer).performClick();
        assertEquals(CoolerResultActivity.class.getName(), next(main));
    }

    @Test
    public void temperatureInChosenUnitWithFallback() {
        Intent open = new Intent(app, CoolerActivity.class);
        // No battery broadcast has been sent in this test, so the screen shows the fallback
        // temperature.
        assertEquals("47.1°C", shownTemperature(open));
        battery(450);
        SystemUtils.putIntPref(app, 1, "USER_SELECT_TEMPARETURE_UNIT");
        // 450 tenths is 45.0°C, and 45 × 9/5 + 32 = 113.0°F.
        assertEquals("113.0°F", shownTemperature(open));
        Activity done = AppStart.start(CoolerResultActivity.class,
                new Intent(app, CoolerResultActivity.class).putExtra("result", 2.0f));
        // A drop of 2.0°C becomes 2.0 × 9/5 = 3.6°F, with no +32 because it is a difference, not a
        // temperature.
        assertEquals("3.6", text(done, R.id.doneValueTV));
        assertEquals("°F", text(done, R.id.doneUnitTV));
    }

    @Test
    public void notificationAndGuideWindowOpenCooler() throws Exception {
        battery(312);
        SystemUtils.showCoolerNotification(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The cooler notification is posted under id 3, and its content intent's saved intent is
        // what a tap would start.
        Intent open = shadowOf(shadowOf(nm).getNotification(3).contentIntent).getSavedIntent();
        assertEquals(CoolerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("31.2°C", shownTemperature(open));

        // The cooler guide window's try button skips the cooler and opens the result screen
        // directly.
        new GuideWindow(app, 0, GuideWindow.TYPE_COOLER).findViewById(R.id.tryBtn).performClick();
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(CoolerResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(drop(result), text(AppStart.start(CoolerResultActivity.class, result), R.id.doneValueTV));
    }
}
