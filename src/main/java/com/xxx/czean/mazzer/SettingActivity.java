/*
 * Shows the stored temperature unit and opens TemperatureUnitDialog on a click. The choice comes
 * back through onUnitSelected, which saves it under the same key CoolerActivity and
 * CoolerResultActivity read, then updates the label.
 */
package com.xxx.czean.mazzer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.view.TemperatureUnitDialog;

/**
 * Settings: the temperature unit that the cooler and the app lock pages show.
 */
public class SettingActivity extends ToolbarActivity implements TemperatureUnitDialog.OnUnitSelectedListener {

    private TextView unitText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        unitText = findViewById(R.id.settingUnitTV);
        findViewById(R.id.settingUnitContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TemperatureUnitDialog().show(getSupportFragmentManager(), "temperature_unit");
            }
        });
        // Defaults to 0, meaning Celsius, when no unit was ever chosen.
        showUnit(SystemUtils.getIntPref(getApplicationContext(), 0, "USER_SELECT_TEMPARETURE_UNIT"));
    }

    @Override
    public void onUnitSelected(int unitType) {
        // Takes effect the next time a cooler page formats a temperature; screens already showing
        // one are not refreshed.
        SystemUtils.putIntPref(getApplicationContext(), unitType, "USER_SELECT_TEMPARETURE_UNIT");
        showUnit(unitType);
    }

    private void showUnit(int unitType) {
        // Any value other than 0 shows Fahrenheit, matching how the cooler pages read it.
        unitText.setText(unitType == 0 ? R.string.cpu_temperature_centigrade : R.string.cpu_temperature_fahrenheit);
    }
}
