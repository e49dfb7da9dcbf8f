package com.xxx.czean.mazzer;

import com.xxx.czean.mazzer.bean.MemorySizeInfo;
import com.xxx.czean.mazzer.result.BaseResultActivity;

/**
 * Boost result: the memory released ("result" extra, an int of bytes).
 */
public class BoostResultActivity extends BaseResultActivity {

    @Override
    protected String getPrimaryOid() {
        return "booster_oid";
    }

    @Override
    protected String getSecondaryOid() {
        return "opt_boost_native_interstitial_oid";
    }

    @Override
    protected void showValue() {
        // Without the extra the tile opened this screen again within the recent time.
        int hint = getIntent().hasExtra("result") ? R.string.memory_released : R.string.screens_already_optimized;
        long released = getIntent().getIntExtra("result", 0);
        MemorySizeInfo size = MemorySizeInfo.fromSize(released);
        String text = MemorySizeInfo.formatSize(released);
        doneValueText.setText(size.number);
        doneUnitText.setText(size.unit);
        doneHintText.setText(hint);
        resultSizeText.setText(text);
        resultHintText.setText(hint);
        resultFlowInfoSizeText.setText(text);
        resultFlowInfoHintText.setText(hint);
    }
}
