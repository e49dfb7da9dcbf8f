/*
 * Shows the temperature from CleanPolicy once at creation. It then reuses BoostActivity's
 * ScanConnection, so BoostService scans the running apps and reports through the BoostListener
 * callbacks. Only killable apps are kept, and Cool down sends all of them to the service with no
 * per-app choice. When the kill finishes, it stores the cool time and opens CoolerResultActivity
 * with a value from CleanPolicy.randomScale rather than a measured difference.
 */
package com.xxx.czean.mazzer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.bean.AppInfo;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xxx.czean.mazzer.service.BoostService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Shows the battery temperature in the chosen unit and the running apps BoostService finds; Cool
 * down closes the killable ones and opens CoolerResultActivity with the degrees dropped.
 */
public class CoolerActivity extends ToolbarActivity implements BoostService.BoostListener, View.OnClickListener {

    private TextView statusText;
    private TextView emptyText;
    private ViewGroup appsContainer;
    private Button coolButton;

    /**
     * Only the killable apps from the last scan; this whole list is what Cool down closes.
     */
    private final List<AppInfo> apps = new ArrayList<>();

    private final BoostActivity.ScanConnection connection = new BoostActivity.ScanConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler);
        statusText = findViewById(R.id.coolerStatusTV);
        emptyText = findViewById(R.id.coolerEmptyTV);
        appsContainer = findViewById(R.id.coolerAppsContainer);
        coolButton = findViewById(R.id.coolerBtn);
        coolButton.setOnClickListener(this);
        coolButton.setEnabled(false);
        ((TextView) findViewById(R.id.coolerTempTV)).setText(formatTemperature(this, CleanPolicy.getTemperature(this)));
        BoostActivity.logRouteTag(getIntent());

        connection.bind(this);
    }

    /**
     * A Celsius reading in the unit the user chose ("USER_SELECT_TEMPARETURE_UNIT": 0 Celsius, any
     * other value Fahrenheit), e.g. 31.2 -> "31.2°C" or "88.2°F".
     */
    static String formatTemperature(Context context, float celsius) {
        // The unit preference defaults to 0, meaning Celsius, when it was never set.
        if (SystemUtils.getIntPref(context, 0, "USER_SELECT_TEMPARETURE_UNIT") == 0) {
            return String.format(Locale.getDefault(), "%.1f°C", celsius);
        }
        // Formatted with Locale.getDefault, so the decimal separator follows the locale, for
        // example a comma.
        return String.format(Locale.getDefault(), "%.1f°F", SystemUtils.celsiusToFahrenheit(celsius));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.coolerBtn && connection.service != null) {
            // A copy, so clearing apps on a later scan does not change the list the service
            // received.
            connection.service.startKill(new ArrayList<>(apps));
        }
    }

    @Override
    public void onScanStart(Context context) {
        statusText.setText(R.string.screens_scanning);
    }

    @Override
    public void onScanProgress(Context context, int index, int total, AppInfo appInfo) {
        statusText.setText(appInfo.getLabel());
    }

    @Override
    public void onScanFinished(Context context, List<AppInfo> result) {
        apps.clear();
        appsContainer.removeAllViews();
        if (result != null) {
            for (AppInfo app : result) {
                // Only the apps Cool down can close are listed.
                if (app.isKillable()) {
                    apps.add(app);
                    // addAppRow returns the check box, which is hidden because every listed app is
                    // closed. The row stays visible, with no detail text.
                    BoostActivity.addAppRow(getLayoutInflater(), appsContainer, app, null).setVisibility(View.GONE);
                }
            }
        }
        // The count covers killable apps only.
        statusText.setText(getString(R.string.screens_apps_heating, apps.size()));
        emptyText.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
        // Enabled even with no apps; the click then sends an empty list.
        coolButton.setEnabled(true);
    }

    @Override
    public void onKillStart(Context context) {
        coolButton.setEnabled(false);
        statusText.setText(R.string.screens_cooling);
    }

    @Override
    public void onKillProgress(long releasedSize, long killedCount) {
        // killedCount is the count before this kill.
        statusText.setText(getString(R.string.screens_apps_closed, killedCount + 1));
    }

    @Override
    public void onKillFinished(Context context, long releasedSize) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putLong(CleanPolicy.KEY_LATEST_COOLED, System.currentTimeMillis()).apply();
        Intent intent = new Intent(this, CoolerResultActivity.class);
        // The value is random, not measured; CoolerResultActivity reads it with getFloatExtra.
        intent.putExtra("result", CleanPolicy.randomScale(new Random()));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unbinds and clears the listener before the activity goes away.
        connection.unbind(this);
        super.onDestroy();
    }
}
