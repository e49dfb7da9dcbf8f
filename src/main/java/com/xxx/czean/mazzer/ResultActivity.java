/*
 * Supplies its two oid strings and the freed bytes to the result screen shared through
 * BaseResultActivity.
 */
package com.xxx.czean.mazzer;

import com.xxx.czean.mazzer.bean.MemorySizeInfo;
import com.xxx.czean.mazzer.result.BaseResultActivity;

/**
 * Junk clean result: the bytes freed ("result" extra, a long).
 */
public class ResultActivity extends BaseResultActivity {

    @Override
    protected String getPrimaryOid() {
        return "cleaner_oid";
    }

    @Override
    protected String getSecondaryOid() {
        return "opt_cleaner_native_interstitial_oid";
    }

    @Override
    protected void showValue() {
        // Read as a long to match CleanerActivity's putExtra; a missing extra shows zero.
        long bytes = getIntent().getLongExtra("result", 0L);
        MemorySizeInfo size = MemorySizeInfo.fromSize(bytes);
        showValue(size.number, size.unit, MemorySizeInfo.formatSize(bytes), R.string.space_released);
    }
}
