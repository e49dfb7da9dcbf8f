/*
 * Subclasses supply the two ad oids and fill the value texts; onCreate binds the views, shows the
 * value and calls setupAds, and onFirstFocus starts the done animation and the AD_WAIT_MS timer.
 * Moving on waits for two flags: doneShown, set when the animation ends, and adsDone, set by
 * onAdsReady or by the timeout. proceedOnce calls proceedNext at most once, after both are set.
 * The showPermissionPrompt and showResult overrides fade the done container out before showing
 * their content.
 */
package com.xxx.czean.mazzer.result;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.base.AdResultActivity;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xxx.czean.mazzer.device.AnimationUtils;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.CleanPolicy;

/**
 * The shared part of the clean, boost and cool result screens: the done animation with the value,
 * then AdResultActivity's flow once the ads are ready or, when none comes, after AD_WAIT_MS.
 */
public abstract class BaseResultActivity extends AdResultActivity {

    /**
     * Counted from the first window focus, not from setupAds.
     */
    static final long AD_WAIT_MS = 3000;

    /**
     * Main looper, so the timeout runs on the UI thread alongside the animation and ad callbacks
     * that touch the same flags.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Proceeding needs both doneShown and adsDone; proceeded stops a second proceedNext when a
     * late ad and the timeout both arrive.
     */
    private boolean doneShown;
    private boolean adsDone;
    private boolean proceeded;

    /**
     * Only marks the ads as done; if the done animation is still playing, proceedOnce waits for
     * its end.
     */
    private final Runnable adTimeout = new Runnable() {
        @Override
        public void run() {
            adsDone = true;
            proceedOnce();
        }
    };

    protected abstract String getPrimaryOid();

    protected abstract String getSecondaryOid();

    /** Fills the done, result and flow texts from the intent's "result" extra. */
    protected abstract void showValue();

    /** Shows the value in the done animation, the result card and the result flow's header. */
    protected void showValue(String number, String unit, String text, int doneHint) {
        // Without the extra the tile opened this screen again within the recent time.
        int hint = getIntent().hasExtra("result") ? doneHint : R.string.screens_already_optimized;
        // The same hint goes to the done, result and flow views, so all three stay consistent.
        doneValueText.setText(number);
        doneUnitText.setText(unit);
        doneHintText.setText(hint);
        resultSizeText.setText(text);
        resultHintText.setText(hint);
        resultFlowInfoSizeText.setText(text);
        resultFlowInfoHintText.setText(hint);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        bindViews();
        showValue();
        // Set by GuideWindow when its overlay opened this screen.
        int routeTag = getIntent().getIntExtra("intent_route_tag", 0);
        // The extra defaults to 0 when absent, so only launches that carry a route tag are logged.
        if (routeTag != 0) {
            AnalyticsUtils.logEvent("CATEGORY_RESULT", getClass().getSimpleName(), String.valueOf(routeTag));
        }
        // Called before the first focus starts the timer, so the ads have the whole animation plus
        // the wait to arrive.
        setupAds(getPrimaryOid(), getSecondaryOid());
    }

    @Override
    protected void onFirstFocus() {
        // The end of the animation is one of the two conditions for moving on.
        animateDone(0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                doneShown = true;
                proceedOnce();
            }
        });
        // Example: with a 2 s animation and no ad, the screen moves on at 3 s; with an ad ready at
        // 1 s, it moves on at 2 s, when the animation ends.
        handler.postDelayed(adTimeout, AD_WAIT_MS);
        if (isGuideRequired()) {
            SystemUtils.showAppLockGuideIfNeeded(getSupportFragmentManager(), getApplicationContext());
        }
    }

    @Override
    protected void onAdsReady() {
        adsDone = true;
        proceedOnce();
    }

    private void proceedOnce() {
        // Skips proceeding once the activity is finishing, so no fragment or animation work starts
        // on a closing screen.
        if (proceeded || !doneShown || !adsDone || isFinishing()) {
            return;
        }
        proceeded = true;
        // Drops a pending timeout so it does not run after the screen has moved on.
        handler.removeCallbacks(adTimeout);
        proceedNext();
    }

    /** The app lock guide, while the locker feature is on and no app is locked yet. */
    @Override
    protected boolean isGuideRequired() {
        // The pref defaults to false, so an unset lock state counts as no locked app and shows the
        // guide.
        return CleanPolicy.isFeatureEnabled(getApplicationContext())
                && !SystemUtils.getBooleanPref(getApplicationContext(), false, "app_lock_state");
    }

    @Override
    protected void animateDone(int delay, Animator.AnimatorListener listener) {
        startDoneAnimation(delay, listener);
    }

    @Override
    protected void showPermissionPrompt(int delay, boolean permissionNotGranted, boolean memoryNotCleaned,
                                        boolean notBoosted, boolean notCooled, String placementKey) {
        hideDone();
        AnimationUtils.animateIn(resultFlowInfoContainer, delay);
        ResultFlowFragment fragment = ResultFlowFragment.newInstance(CleanPolicy.getPolicy(),
                permissionNotGranted, memoryNotCleaned, notBoosted, notCooled, placementKey);
        // commitAllowingStateLoss does not throw when the state has already been saved, though the
        // fragment can then be lost on restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.resultFlowContainer, fragment)
                .commitAllowingStateLoss();
        // The flow container fades in with the same delay as the info container above it.
        AnimationUtils.animateIn(findViewById(R.id.resultFlowContainer), delay);
    }

    @Override
    protected void showResult(int delay) {
        // The done container is faded out first, so it does not overlap the result card.
        hideDone();
        super.showResult(delay);
    }

    private void hideDone() {
        AnimationUtils.animateOut(doneContainer, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE after the fade, so the done container no longer takes space or touches.
                doneContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the timeout so it cannot call proceedOnce after destruction.
        handler.removeCallbacks(adTimeout);
        super.onDestroy();
    }
}
