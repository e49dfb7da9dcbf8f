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
        // Without the extra the tile opened this screen again within the recent time.
        int hint = getIntent().hasExtra("result") ? R.string.screens_cooled_down : R.string.screens_already_optimized;
        float drop = getIntent().getFloatExtra("result", 0f);
        String unit = "°C";
        if (SystemUtils.getIntPref(getApplicationContext(), 0, "USER_SELECT_TEMPARETURE_UNIT") != 0) {
            // A difference converts without the 32° offset.
            drop = SystemUtils.celsiusToFahrenheit(drop) - SystemUtils.celsiusToFahrenheit(0f);
            unit = "°F";
        }
        String value = String.format(Locale.getDefault(), "%.1f", drop);
        doneValueText.setText(value);
        doneUnitText.setText(unit);
        doneHintText.setText(hint);
        resultSizeText.setText(value + unit);
        resultHintText.setText(hint);
        resultFlowInfoSizeText.setText(value + unit);
        resultFlowInfoHintText.setText(hint);
    }
}
