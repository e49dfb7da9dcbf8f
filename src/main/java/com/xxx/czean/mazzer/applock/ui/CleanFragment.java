/*
 * Lock-screen clean page. It shows the size from CleanPolicy.estimateReclaimableSize, split into a
 * number text and a unit text. On completion it hides those texts and the hint and stores the
 * completion time. Unlike Boost and Cool, it does not show the locked app info on completion.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xxx.czean.mazzer.bean.MemorySizeInfo;

public class CleanFragment extends LockPageFragment {

    private TextView numText;

    private TextView unitText;

    private TextView hintText;

    public CleanFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.applock_clean_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        numText = view.findViewById(R.id.numTV);
        unitText = view.findViewById(R.id.unitTV);
        hintText = view.findViewById(R.id.hintTV);
        // The size is computed synchronously as the view is created, then MemorySizeInfo turns it
        // into separate number and unit strings for the two texts.
        long freeMemory = CleanPolicy.estimateReclaimableSize(getContext());
        MemorySizeInfo sizeInfo = MemorySizeInfo.fromSize(freeMemory);
        numText.setText(sizeInfo.number);
        unitText.setText(sizeInfo.unit);
    }

    @Override
    protected int getPageId() {
        return 2;
    }

    @Override
    protected void onPageComplete() {
        super.onPageComplete();
        numText.setVisibility(View.GONE);
        unitText.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        SystemUtils.putLongPref(getContext(), System.currentTimeMillis(), "app_lock_cleaned_time");
    }
}
