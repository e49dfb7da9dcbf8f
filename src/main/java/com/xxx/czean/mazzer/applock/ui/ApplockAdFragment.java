/*
 * Shows a native ad over the lock screen, with the locked app's icon and name as the fallback. If
 * the ad manager already holds a ready ad for the "applock_oid" slot, that ad is taken and shown
 * one second later through the main-thread handler. Otherwise a fresh load starts and the app info
 * is displayed meanwhile. showAd renders the ad by provider type, slides the app info out and
 * slides the ad container in. onDestroy stops the button animation, releases the ad where it can
 * and drops any pending handler work.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adlib.base.core.AdCallbacks.NativeAdCallback;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.ads.AdChoicesView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.manager.AdManager;

import java.util.ArrayList;
import java.util.List;

public class ApplockAdFragment extends AppLockBaseFragment {

    /**
     * The last ad passed to bindAd, kept so onDestroy can release it.
     */
    private Object ad;

    private FrameLayout adContainer;

    private YoYo.YoYoString bounceAnimation;

    /**
     * Bound to the main looper so the delayed runnable touches views on the UI thread; onDestroy
     * clears it.
     */
    private Handler handler;

    private Runnable showCachedAdRunnable = new Runnable() {
        @Override
        public void run() {
            // takeAd is called again when the runnable runs, so if the slot is empty by then,
            // nothing changes on screen.
            Object cachedAd = AdManager.getInstance().takeAd("applock_oid");
            if (cachedAd != null) {
                showAd(cachedAd);
            }
        }
    };

    public ApplockAdFragment() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.applock_ad_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adContainer = view.findViewById(R.id.fl_adplaceholder);
        // Only the not-ready branch shows the locked app info; in the ready branch the icon and
        // name keep whatever state the layout gives them.
        if (!AdManager.getInstance().isAdReady("applock_oid")) {
            loadAd();
            loadLockedAppInfo();
        } else {
            // 存在广告源，延时1秒后展示
            handler.postDelayed(showCachedAdRunnable, 1000);
        }
    }

    private void loadAd() {
        AdManager.getInstance().loadNativeAd(
                "applock_oid",
                new NativeAdCallback() {
                    @Override
                    public void onAdError(String oid, int provider, String text) {

                    }

                    @Override
                    public void onAdLoaded(String oid, int provider, Object loadedAd) {
                        // The load can finish after the fragment is removed; without this check,
                        // showAd would touch detached views.
                        if (isAdded())
                            showAd(loadedAd);
                    }

                    @Override
                    public void onAdClicked(String oid, int provider) {
                    }

                    @Override
                    public void onAdImpression(String oid, int provider) {

                    }
                });
    }

    /**
     * Binding comes first, so the container already holds the ad view when it becomes visible and
     * slides in. All three animations run 500 ms in parallel.
     */
    private void showAd(Object ad) {
        bindAd(ad);
        YoYo.with(Techniques.SlideOutRight).duration(500).playOn(appIconView);
        YoYo.with(Techniques.SlideOutRight).duration(500).playOn(appNameView);
        adContainer.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.SlideInLeft).duration(500).playOn(adContainer);

    }

    private void bindAd(Object ad) {
        // A null ad is ignored; any type other than the two handled here is stored but inflates
        // nothing.
        if (ad != null) {
            this.ad = ad;
            if (ad instanceof com.facebook.ads.NativeAd) {
                showFacebookAd((com.facebook.ads.NativeAd) ad);
            } else if (ad instanceof UnifiedNativeAd) {
                showAdmobAd((UnifiedNativeAd) ad);
            }
        }
    }


    private void showFacebookAd(com.facebook.ads.NativeAd facebookAd) {
        View adContent = getLayoutInflater().inflate(R.layout.app_lock_fb, null);
        bindFacebookViews(facebookAd, adContent);
        addAdView(adContent);
    }

    private void showAdmobAd(UnifiedNativeAd admobAd) {
        UnifiedNativeAdView adContent = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.app_lock_admob_install_container, null);
        bindAdmobViews(admobAd, adContent);
        addAdView(adContent);
    }

    private void addAdView(View adView) {
        // Clearing first means a second ad replaces the first instead of stacking below it.
        adContainer.removeAllViews();
        adContainer.addView(adView);
    }

    private void bindAdmobViews(UnifiedNativeAd ad, UnifiedNativeAdView admobContentView) {
        ad.getVideoController();

        // Each asset view is registered with the ad view before setNativeAd is called last, which
        // the Google Mobile Ads SDK needs so it can attach click and impression tracking to those
        // views.
        admobContentView.setHeadlineView(admobContentView.findViewById(R.id.titleTV));
        admobContentView.setBodyView(admobContentView.findViewById(R.id.bodyTV));
        admobContentView.setCallToActionView(admobContentView.findViewById(R.id.callToActionBtn));
        admobContentView.setMediaView(admobContentView.findViewById(R.id.contentIV));


        ((TextView) admobContentView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) admobContentView.getBodyView()).setText(ad.getBody());

        TextView callToActionView = (TextView) admobContentView.getCallToActionView();
        callToActionView.setText(ad.getCallToAction());
        // YoYo.INFINITE keeps the bounce going with no end. The handle is kept so onDestroy can stop
        // it.
        bounceAnimation = YoYo.with(Techniques.Bounce).duration(1000).repeat(YoYo.INFINITE).playOn(callToActionView);
        admobContentView.setNativeAd(ad);
    }

    private void bindFacebookViews(com.facebook.ads.NativeAd ad, View adViewContent) {
        TextView titleTV = adViewContent.findViewById(R.id.titleTV);
        com.facebook.ads.MediaView adCoverMediaView = adViewContent.findViewById(R.id.contentIV);
        TextView bodyTV = adViewContent.findViewById(R.id.bodyTV);
        TextView callToActionBtn = adViewContent.findViewById(R.id.callToActionBtn);


        titleTV.setText(ad.getAdTitle());
        bodyTV.setText(ad.getAdBody());
        callToActionBtn.setText(ad.getAdCallToAction());
        // Hands the ad to the MediaView so it can render the cover image or video.
        adCoverMediaView.setNativeAd(ad);

        LinearLayout adChoicesContainer = adViewContent.findViewById(R.id.ad_choices_container);
        // The AdChoices control is built in code and placed into the layout's own container.
        AdChoicesView adChoicesView = new AdChoicesView(getContext(), ad, true);
        adChoicesContainer.addView(adChoicesView);

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(callToActionBtn);
    }

    @Override
    public void onDestroy() {
        if (bounceAnimation != null) {
            bounceAnimation.stop(false);
        }
        if (ad != null) {
            if (ad instanceof NativeContentAd) {
                ((NativeContentAd) ad).destroy();
            } else if (ad instanceof NativeAppInstallAd) {
                ((NativeAppInstallAd) ad).destroy();
            } else if (ad instanceof NativeAd) {
            }
        }
        if(handler!=null){
            // A null token removes every pending callback and message, including
            // showCachedAdRunnable if its one-second delay has not yet passed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
