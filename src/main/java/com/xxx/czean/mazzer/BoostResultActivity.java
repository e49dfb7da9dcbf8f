/*
 * Supplies its two oid strings and the released memory to the result screen shared through
 * BaseResultActivity.
 */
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
        // Read as an int to match BoostActivity's putExtra; a missing extra shows zero. The value
        // is widened to long for the size helpers.
        long bytes = getIntent().getIntExtra("result", 0);
        MemorySizeInfo size = MemorySizeInfo.fromSize(bytes);
        showValue(size.number, size.unit, MemorySizeInfo.formatSize(bytes), R.string.memory_released);
    }
}
