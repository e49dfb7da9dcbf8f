/*
 * Converts the drop extra to the user's unit and passes BaseResultActivity the number, the unit
 * and their joined text, along with its two oid strings.
 */
package com.xxx.czean.mazzer;

import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.result.BaseResultActivity;

import java.util.Locale;

/**
 * Cool down result: the degrees Celsius dropped ("result" extra, a float), shown in the unit the
 * user chose.
 */
public class CoolerResultActivity extends BaseResultActivity {

    @Override
    protected String getPrimaryOid() {
        return "cooler_oid";
    }

    @Override
    protected String getSecondaryOid() {
        return "opt_cooler_native_interstitial_oid";
    }

    @Override
    protected void showValue() {
        // Zero when the extra is missing.
        float drop = getIntent().getFloatExtra("result", 0f);
        String unit = "°C";
        if (SystemUtils.getIntPref(getApplicationContext(), 0, "USER_SELECT_TEMPARETURE_UNIT") != 0) {
            // A difference converts without the 32° offset.
            drop = SystemUtils.celsiusToFahrenheit(drop) - SystemUtils.celsiusToFahrenheit(0f);
            unit = "°F";
        }
        // One decimal in the default locale; the same string is reused in the joined text.
        String value = String.format(Locale.getDefault(), "%.1f", drop);
        showValue(value, unit, value + unit, R.string.screens_cooled_down);
    }
}
