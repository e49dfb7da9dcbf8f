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
        // Without the extra the tile opened this screen again within the recent time.
        int hint = getIntent().hasExtra("result") ? R.string.space_released : R.string.screens_already_optimized;
        long freed = getIntent().getLongExtra("result", 0L);
        MemorySizeInfo size = MemorySizeInfo.fromSize(freed);
        String text = MemorySizeInfo.formatSize(freed);
        doneValueText.setText(size.number);
        doneUnitText.setText(size.unit);
        doneHintText.setText(hint);
        resultSizeText.setText(text);
        resultHintText.setText(hint);
        resultFlowInfoSizeText.setText(text);
        resultFlowInfoHintText.setText(hint);
    }
}
