/*
 * Runs the Wi-Fi boost screen. A boost animation plays while two ads load, then a done card is
 * revealed, followed by either an interstitial or a result flow. The first window focus starts an
 * icon load on a worker thread and the ad loads; the icon load's result is posted to the main
 * thread to start the animation. Each ad sets its own flag, at once when AdManager already has it
 * or later from a weakly held listener, and the running animation is ended only once both flags
 * are set. The animation's end listener hides the boost view and reveals the done card, then shows
 * the interstitial if one can be taken or fades into ResultFlowFragment.
 */
package com.xxx.czean.mazzer.wifi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adlib.base.core.AdCallbacks;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.InterstitialAd;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.device.AnimationUtils;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xxx.czean.mazzer.result.ResultFlowFragment;
import com.xyz.animations.transition.TransitionOverlay;
import com.xyz.permission.guide.PermissionChecker;
import com.xyz.view.BoostAnimView;
import com.xyz.wifi.util.WifiUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiScanResultActivity extends ToolbarActivity {
    private ImageView doneBgView;
    private ImageView doneIcon;
    private View doneContainer;
    private TextView doneValueText;
    private TextView doneUnitText;
    private TextView doneHintText;

    private TextView flowHintText;
    private TextView flowSizeText;
    private View flowInfoContainer;

    private BoostAnimView boostView;
    /**
     * Written on the icon-loading worker thread and read on the main thread when the animation
     * starts; volatile makes the new list visible there.
     */
    private volatile List<Drawable> packages;

    /**
     * Each flag is set once its ad is ready, and both must be true before tryEndBoostAnim ends the
     * animation; neither is reset.
     */
    private boolean nativeAdLoaded;
    private boolean interstitialLoaded;
    /**
     * Guards onWindowFocusChanged so loading happens on the first focus gain only, not on every
     * return from another window.
     */
    private boolean loadStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_scan_activity);

        boostView = findViewById(R.id.boostAnimView);
        doneContainer = findViewById(R.id.doneContainer);
        doneBgView = findViewById(R.id.doneBgIV);
        doneIcon = findViewById(R.id.doneIV);
        doneValueText = findViewById(R.id.doneValueTV);
        doneUnitText = findViewById(R.id.doneUnitTV);
        doneHintText = findViewById(R.id.doneHintTV);

        flowInfoContainer = findViewById(R.id.resultFlowInfoContainer);
        flowSizeText = findViewById(R.id.resultFlowInfoSizeTV);
        flowHintText = findViewById(R.id.resultFlowInfoHintTV);
        flowSizeText.setText(R.string.wifi_boosted);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Waiting for window focus means boostView has been laid out before its measured size is
        // read. Once the load has started, later focus changes skip this.
        if (hasFocus && !loadStarted) {
            loadStarted = true;
            loadPackagesInBackground();
            loadAds();
        }
    }

    private void loadAds() {
        // A native ad that AdManager already reports ready counts as loaded at once; otherwise a
        // request is made and the flag is set from its callback.
        if (AdManager.getInstance().isAdReady("wifi_oid")) {
            markNativeAdLoaded();
        } else {
            requestWifiAd();
        }
        if (AdManager.getInstance().isAdReady("wifi_interstitial_oid")) {
            markInterstitialLoaded();
        } else {
            requestInterstitialAd();
        }
    }

    private void markNativeAdLoaded() {
        nativeAdLoaded = true;
        // Whichever of the two mark methods runs second is the one that ends the animation.
        tryEndBoostAnim();
    }

    private void markInterstitialLoaded() {
        interstitialLoaded = true;
        tryEndBoostAnim();
    }

    // Ends the running boost animation once both ads are ready.
    private void tryEndBoostAnim() {
        // When both ads were already ready, this runs inside loadAds, before the posted startAnim
        // has run; endAnim is called only if isAnimating is true at that moment.
        if (nativeAdLoaded && interstitialLoaded) {
            if (boostView != null) {
                if (boostView.isAnimating()) {
                    boostView.endAnim();
                }
            }
        }
    }

    private void requestWifiAd() {
        AdManager.getInstance().loadNativeAd("wifi_oid", new NativeAdListener(this));
    }

    private void requestInterstitialAd() {
        AdManager.getInstance().loadInterstitial("wifi_interstitial_oid", new InterstitialListener(this));
    }

    private void loadPackagesInBackground() {
        // A new single-thread executor is made for each call, which keeps the icon fetch off the
        // main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Asks SystemUtils for 15 app icons for the animation, then hands control to
                // startBoostAnimation from this worker thread.
                packages = SystemUtils.getAppIcons(getApplicationContext(), 15);
                startBoostAnimation();
            }
        });
        // The worker thread ends once the task is done.
        executor.shutdown();
    }

    private void startBoostAnimation() {
        // Posting to the main looper moves the view work off the worker thread; the 0 ms delay
        // only queues it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have been closed while the icons were loading, so no view is
                // touched in that case.
                if (isFinishing())
                    return;
                boostView.setPackages(packages);
                boostView.getBackIV().setImageResource(R.drawable.wifi_boosting_bg);
                TextView titleTV = boostView.getTitleTV();
                String ssid = WifiUtils.getSsid(getApplicationContext());
                if (TextUtils.isEmpty(ssid)) {
                    titleTV.setVisibility(View.INVISIBLE);
                } else {
                    titleTV.setText(getString(R.string.wifi_connected, ssid));
                    titleTV.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ws_ic_wifi_conn_state_check, 0, 0, 0);
                }
                boostView.getStatusTV().setText(R.string.boosting);

                int boostWidth = boostView.getMeasuredWidth();
                int boostHeight = boostView.getMeasuredHeight();
                boostView.initSize(boostWidth, boostHeight);
                // The radius is half the shorter side, using integer division: a 1080 x 1500 view
                // gives 540, and a 1081-wide one also gives 540.
                boostView.setRotateRadius(Math.min(boostWidth, boostHeight) / 2);
                boostView.prepare();
                boostView.setAnimatorEndListener(new BoostAnimView.AnimatorEndListener() {
                    @Override
                    public void onAnimatorEnd() {
                        if (isFinishing())
                            return;
                        // release is called before the view is hidden; the view is not used again
                        // in this activity.
                        boostView.release();
                        boostView.setVisibility(View.GONE);
                        // The done card reveal starts 400 ms later and lasts 1000 ms; the choice
                        // between the interstitial and the result flow is made only when it ends.
                        showDoneState(400, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // When takeAd returns null, the result flow is shown right away;
                                // when an ad is shown, this code does not call showResultFlow.
                                InterstitialAd ad = (InterstitialAd) AdManager.getInstance().takeAd("wifi_interstitial_oid");
                                if (ad != null) {
                                    ad.show();
                                    TransitionOverlay.show(getApplicationContext(), ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                                } else {
                                    showResultFlow();
                                }
                            }
                        });
                    }
                });
                boostView.startAnim();
            }
        }, 0L);
    }

    /**
     * Turns the done card into a boosted label with an icon, hiding the unit and hint texts, then
     * builds its reveal animator.
     */
    private void showDoneState(int delay, Animator.AnimatorListener listener) {
        doneValueText.setText(R.string.wifi_boosted);
        doneValueText.setTextSize(24f);
        doneUnitText.setVisibility(View.GONE);
        doneHintText.setVisibility(View.GONE);
        doneIcon.setVisibility(View.VISIBLE);
        // The listener runs when the 1000 ms reveal, starting after delay ms, ends. A null
        // listener adds nothing.
        Animator anim = AnimationUtils.createRevealAnimator(doneContainer, doneBgView, delay, 1000L);
        if (listener != null) {
            anim.addListener(listener);
        }
    }

    private void showResultFlow() {
        // Fades the done card out over 400 ms; the flow views are set up only after the fade ends.
        Animator anim = AnimationUtils.createFadeAnimator(doneContainer, 400);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The fade can end after the activity has started finishing, and the fragment
                // transaction is then skipped.
                if (isFinishing())
                    return;
                doneContainer.setVisibility(View.GONE);
                flowInfoContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.wifiResultFlowContainer).setVisibility(View.VISIBLE);
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_cleaned);
                int imgSize = getResources().getDimensionPixelSize(R.dimen.result_image_size);
                // setCompoundDrawables draws with the drawable's own bounds, so they are first set
                // to the square result image size.
                drawable.setBounds(0, 0, imgSize, imgSize);
                flowSizeText.setCompoundDrawables(drawable, null, null, null);
                flowHintText.setVisibility(View.GONE);
                final Context context = getApplicationContext();
                // Each flag is negated: true means the permission is not granted, or that
                // cleaning, boosting or cooling was not done recently. The native ad id is passed
                // on as well.
                ResultFlowFragment fragment = ResultFlowFragment.newInstance(CleanPolicy.getPolicy(),
                        !PermissionChecker.isGranted(context), !CleanPolicy.isRecentlyCleaned(context),
                        !CleanPolicy.isRecentlyBoosted(context), !CleanPolicy.isRecentlyCooled(context),
                        "wifi_oid");
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.wifiResultFlowContainer, fragment);
                // Unlike commit, this does not throw if the activity state has already been saved;
                // the added fragment may then be lost if the activity is restored.
                transaction.commitAllowingStateLoss();
                YoYo.with(Techniques.SlideInUp).duration(500).playOn(flowInfoContainer);
                YoYo.with(Techniques.SlideInUp).duration(500).playOn(findViewById(R.id.wifiResultFlowContainer));
            }
        });
    }

    /**
     * Static and holding only a weak reference, so a pending ad callback does not keep a closed
     * activity alive.
     */
    private static class InterstitialListener implements AdCallbacks.AdCallback {
        private WeakReference<WifiScanResultActivity> activityRef;

        InterstitialListener(WifiScanResultActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onAdLoaded(String oid, int type, Object ad) {
            notifyInterstitialLoaded();
        }

        private void notifyInterstitialLoaded() {
            WifiScanResultActivity activity = activityRef.get();
            // Nothing is marked once the activity is gone or finishing.
            if (activity != null && !activity.isFinishing()) {
                activity.markInterstitialLoaded();
            }
        }

        @Override
        public void onAdOpened(String oid, int type, Object ad) {

        }

        @Override
        public void onAdClosed(String oid, int type, Object ad) {

        }

        @Override
        public void onAdError(String oid, int type, String message) {
            WifiScanResultActivity activity = activityRef.get();
            // A failed interstitial goes straight to the result flow without setting
            // interstitialLoaded. Only null is checked here, because showResultFlow's fade
            // listener checks isFinishing.
            if (activity != null) {
                activity.showResultFlow();
            }
        }

        @Override
        public void onAdClicked(String oid, int type) {

        }

        @Override
        public void onAdImpression(String oid, int type) {

        }
    }

    private static class NativeAdListener implements AdCallbacks.NativeAdCallback {
        private WeakReference<WifiScanResultActivity> activityRef;

        NativeAdListener(WifiScanResultActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onAdLoaded(String oid, int type, Object ad) {
            notifyNativeAdLoaded();
        }

        private void notifyNativeAdLoaded() {
            WifiScanResultActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.markNativeAdLoaded();
            }
        }

        @Override
        public void onAdClicked(String oid, int type) {

        }

        @Override
        public void onAdImpression(String oid, int type) {

        }

        /**
         * Errors are ignored, so nativeAdLoaded stays false after a failed native load.
         */
        @Override
        public void onAdError(String oid, int type, String message) {

        }
    }
}
