/*
 * Lock-screen boost page. A scanning icon spins while a background thread fetches the apps from
 * SystemUtils.getLaunchableApps. The main thread then shows up to four of their icons, plus a hint
 * naming the total count. The rotation starts before the scan and stops when results arrive or in
 * onDestroy. When the page completes, the icons and hint are hidden, the locked app info is shown
 * and the completion time is stored as a preference.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.xinmei.base.utils.HandlerUtils;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.bean.AppInfo;

import java.util.List;

public class BoostFragment extends LockPageFragment {

    private ImageView scanningIcon;

    private TextView hintView;

    private View iconContainer;

    public BoostFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.applock_boost_layout, container, false);
    }

    /**
     * Four slots, filled in onViewCreated from the ids below in order.
     */
    private ImageView[] iconViews;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iconContainer = view.findViewById(R.id.appIconContainer);

        int[] ids = new int[]{
                R.id.appIcon1,
                R.id.appIcon2,
                R.id.appIcon3,
                R.id.appIcon4
        };

        iconViews = new ImageView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            iconViews[i] = view.findViewById(ids[i]);
        }
        scanningIcon = view.findViewById(R.id.scanningAppTV);
        hintView = view.findViewById(R.id.hintTV);
        loadBoostApps();
    }

    private void loadBoostApps() {
        startRotation();
        HandlerUtils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; results come back through a main-handler post because
                // only the UI thread may change views.
                final List<AppInfo> apps = SystemUtils.getLaunchableApps(getContext());
                // With a null or empty list nothing is posted, so the icon keeps spinning until
                // onDestroy.
                if (apps != null && apps.size() > 0) {
                    HandlerUtils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The scan can finish after the fragment is detached; this check skips
                            // the view updates in that case.
                            if (isAdded()) {
                                stopRotation();
                                scanningIcon.setVisibility(View.GONE);
                                iconContainer.setVisibility(View.VISIBLE);
                                hintView.setVisibility(View.VISIBLE);
                                actionView.setVisibility(View.VISIBLE);
                                hintView.setText(getString(R.string.app_lock_guide_boost, apps.size()));
                                // Fills as many slots as there are apps, up to four. For example,
                                // 2 apps fill slots 0 and 1 and the next loop hides slots 2 and 3,
                                // while 10 apps fill all four and hide none.
                                int len = Math.min(apps.size(), iconViews.length);
                                for (int i = 0; i < len; i++) {
                                    Drawable icon = apps.get(i).getIcon();
                                    iconViews[i].setBackgroundDrawable(icon);
                                }
                                for (int i = len; i < iconViews.length; i++) {
                                    iconViews[i].setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private ObjectAnimator rotateAnimator;

    private void startRotation() {
        // One full turn every 500 ms at linear speed, repeated without end until cancel is called.
        rotateAnimator = ObjectAnimator.ofFloat(scanningIcon, "rotation", 0.0f, 360f);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(500);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.start();
    }

    private void stopRotation() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }

    @Override
    protected int getPageId() {
        // Fixed page id; Clean and Cool return 2 and 3.
        return 1;
    }

    @Override
    protected void onPageComplete() {
        super.onPageComplete();
        iconContainer.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        loadLockedAppInfo();
        // Stores the current epoch milliseconds under "app_lock_boosted_time".
        SystemUtils.putLongPref(getContext(), System.currentTimeMillis(), "app_lock_boosted_time");
    }

    @Override
    public void onDestroy() {
        stopRotation();
        super.onDestroy();
    }
}
