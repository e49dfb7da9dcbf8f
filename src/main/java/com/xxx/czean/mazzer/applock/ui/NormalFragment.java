/*
 * Simplest lock-screen page: it inflates its layout and shows the locked app's icon and name
 * straight away, with no ad, animation or background task.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xxx.czean.mazzer.R;

public class NormalFragment extends AppLockBaseFragment {

    public NormalFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.applock_normal_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadLockedAppInfo();
    }

}
