/*
 * Result screen after an app-lock optimization. The "optimize_type" extra picks boost (1), clean
 * (2) or cool (3), and each sets an icon, a result line and spinning animations while a native ad
 * for space "applock2_oid" loads. On either the loaded callback or the error callback, the
 * animations stop, the close button, result text and ad background become visible, and a local
 * broadcast announces the result. The ad container is then filled with the native ad or, on error,
 * a fallback banner image. Facebook and AdMob ads are bound into separate layouts, and onDestroy
 * cancels the animators and the button bounce.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adlib.base.core.AdCallbacks.NativeAdCallback;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.bean.MemorySizeInfo;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xxx.czean.mazzer.manager.CleanPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AppLockOptimizeActivity extends ToolbarActivity {
    private ImageView optimizeIcon;
    private TextView resultText;
    private View adContainerBg;
    private ImageView closeButton;
    private ImageView animationBg;
    /**
     * Each spin method stores its latest animator here; each type starts at most one of each kind,
     * so stopAnimations can cancel both.
     */
    private ObjectAnimator clockwiseAnimator;
    private ObjectAnimator counterClockwiseAnimator;
    private FrameLayout adContainer;

    private YoYo.YoYoString adAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 1, the boost result.
        int resultType = getIntent().getIntExtra("optimize_type", 1);
        // Only types 1-3 get a layout; anything else finishes at once, and its views stay null
        // through onDestroy.
        if (resultType >= 1 && resultType <= 3) {
            setContentView(R.layout.activity_applock_optimize);
            bindViews();
            showResultType(resultType);
            loadAd();
        } else {
            finish();
        }
    }

    private void bindViews() {
        animationBg = findViewById(R.id.animation_bg);
        optimizeIcon = findViewById(R.id.animation_optimize_IV);
        closeButton = findViewById(R.id.app_lock_optimize_close);
        resultText = findViewById(R.id.optimize_result_TV);
        adContainerBg = findViewById(R.id.ad_container_bg);
        adContainer = findViewById(R.id.optimize_ad_placeholder);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showResultType(int type) {
        switch (type) {
            case 2:
                showCleanedResult();
                // Types 1 and 2 spin only the background; type 3 spins the icon and the background
                // against each other.
                resumeBackgroundSpin();
                break;
            case 3:
                showCooledResult();
                startSpinAnimations();
                break;
            case 1:
                showBoostedResult();
                startBackgroundSpin();
                break;
            default:
                break;
        }
    }

    private void showCleanedResult() {
        animationBg.setImageResource(R.drawable.app_lock_optimize_anime_bg);
        optimizeIcon.setImageResource(R.drawable.app_lock_optimize_clean);
        // The figure shown comes from CleanPolicy's estimate, formatted as a size.
        long reclaimable = CleanPolicy.estimateReclaimableSize(getApplicationContext());
        resultText.setText(Html.fromHtml(getString(R.string.app_lock_cleaned, MemorySizeInfo.formatSize(reclaimable))));
    }

    private void showBoostedResult() {
        animationBg.setImageResource(R.drawable.app_lock_optimize_anime_bg);
        optimizeIcon.setImageResource(R.drawable.app_lock_optimize_boost);
        // Reports a random 5-29 percent of the total memory as freed.
        int plusMem = (int) (0.01f * (new Random().nextInt(25) + 5) * SystemUtils.getTotalMemory(getApplicationContext()));
        resultText.setText(Html.fromHtml(getString(R.string.app_lock_boosted, MemorySizeInfo.formatSize(plusMem))));
    }

    private void showCooledResult() {
        animationBg.setImageResource(R.drawable.app_lock_optimize_anime_bg);
        optimizeIcon.setImageResource(R.drawable.app_lock_optimize_cool);
        float cooledValueInC = CleanPolicy.randomScale(new Random());
        Context context = getApplicationContext();
        int unit = SystemUtils.getIntPref(context, 0, "USER_SELECT_TEMPARETURE_UNIT");
        // A stored unit of 0 shows Celsius. Any other value shows the same drop in Fahrenheit
        // degrees (the scale only, without the 32 degree offset).
        if (unit == 0) {
            resultText.setText(Html.fromHtml(getString(R.string.app_lock_centigrade_cooled, cooledValueInC)));
        } else {
            resultText.setText(Html.fromHtml(getString(R.string.app_lock_fahrenheit_cooled, SystemUtils.celsiusToFahrenheit(cooledValueInC) - SystemUtils.celsiusToFahrenheit(0f))));
        }
    }

    private void startSpinAnimations() {
        spinClockwise(optimizeIcon);
        spinCounterClockwise(animationBg);
    }

    private void resumeBackgroundSpin() {
        spinCounterClockwise(animationBg);
    }

    private void startBackgroundSpin() {
        spinCounterClockwise(animationBg);
    }

    private void spinClockwise(ImageView view) {
        // Rotation runs from 360 down to 0 every 700 ms and repeats forever; the linear
        // interpolator keeps the speed constant, so the loops join without a pause.
        clockwiseAnimator = ObjectAnimator.ofFloat(view, "rotation", 360, 0);
        clockwiseAnimator.setInterpolator(new LinearInterpolator());
        clockwiseAnimator.setDuration(700);
        clockwiseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        clockwiseAnimator.start();
    }

    private void spinCounterClockwise(ImageView view) {
        // Rotation runs from 0 up to 360 every 500 ms and repeats forever.
        counterClockwiseAnimator = ObjectAnimator.ofFloat(view, "rotation", 0, 360);
        counterClockwiseAnimator.setInterpolator(new LinearInterpolator());
        counterClockwiseAnimator.setDuration(500);
        counterClockwiseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        counterClockwiseAnimator.start();
    }

    private void stopAnimations() {
        // Besides cancelling, the spinning views are hidden so the result and the ad take their
        // place.
        animationBg.setVisibility(View.GONE);
        optimizeIcon.setVisibility(View.GONE);
        if (clockwiseAnimator != null) {
            clockwiseAnimator.cancel();
        }
        if (counterClockwiseAnimator != null) {
            counterClockwiseAnimator.cancel();
        }
    }

    private void loadAd() {
        AdManager.getInstance().loadNativeAd("applock2_oid", new NativeAdCallback() {
            @Override
            public void onAdLoaded(String spaceId, int adViewType, Object ad) {
                // The callback can arrive after the user has closed the screen, so it is ignored
                // once finishing.
                if (!isFinishing()) {
                    stopAnimations();
                    showResultViews();
                    showLoadedAd(ad);
                }
            }

            @Override
            public void onAdClicked(String spaceId, int adViewType) {

            }

            @Override
            public void onAdImpression(String spaceId, int adViewType) {

            }

            @Override
            public void onAdError(String spaceId, int adViewType, String errMsg) {
                if (!isFinishing()) {
                    stopAnimations();
                    showResultViews();
                    showFallbackBanner();
                }
            }
        });
    }

    private void showResultViews() {
        closeButton.setVisibility(View.VISIBLE);
        resultText.setVisibility(View.VISIBLE);
        adContainerBg.setVisibility(View.VISIBLE);
        // The broadcast goes through LocalBroadcastManager, so it reaches only receivers inside
        // this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.xxx.czean.mazzer.intent.action._RESULT_SHOWN"));
    }

    private void showLoadedAd(Object ad) {
        showNativeAd(ad);
        adContainer.setVisibility(View.VISIBLE);
    }

    private void showFallbackBanner() {
        ImageView banner = new ImageView(this);
        banner.setBackgroundResource(R.drawable.banner);
        // The banner is added without clearing the container first, unlike replaceAdView.
        adContainer.addView(banner);
        adContainer.setVisibility(View.VISIBLE);
    }

    private void showNativeAd(Object ad) {
        // An ad of any other class adds nothing, yet showLoadedAd still makes the empty container
        // visible.
        if (ad instanceof NativeAd) {
            showFacebookAd((NativeAd) ad);
        } else if (ad instanceof UnifiedNativeAd) {
            showAdmobAd((UnifiedNativeAd) ad);
        }
    }

    private void showFacebookAd(NativeAd ad) {
        View view = getLayoutInflater().inflate(R.layout.app_lock_optimize_fb, null);
        bindFacebookAd(ad, view);
        replaceAdView(view);
    }

    private void showAdmobAd(UnifiedNativeAd ad) {
        UnifiedNativeAdView view = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.app_lock_optimize_ad_admob_install_container, null);
        bindAdmobAd(ad, view);
        replaceAdView(view);
    }

    private void replaceAdView(View view) {
        adContainer.removeAllViews();
        adContainer.addView(view);
    }

    private void bindAdmobAd(UnifiedNativeAd ad, UnifiedNativeAdView adView) {
        ad.getVideoController();
        // The views are registered with the AdMob view before they are read back and filled
        // through its getters.
        adView.setHeadlineView(adView.findViewById(R.id.titleTV));
        adView.setBodyView(adView.findViewById(R.id.bodyTV));
        adView.setCallToActionView(adView.findViewById(R.id.callToActionBtn));
        adView.setIconView(adView.findViewById(R.id.iconIV));
        adView.setMediaView(adView.findViewById(R.id.contentIV));
        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        TextView callToActionBt = (TextView) adView.getCallToActionView();
        callToActionBt.setText(ad.getCallToAction());
        // An ad without an icon keeps the icon's space empty.
        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
        }
        // YoYo.INFINITE bounces the button forever; the handle is kept so onDestroy can stop it.
        adAnimation = YoYo.with(Techniques.Bounce).duration(1000).repeat(YoYo.INFINITE).playOn(callToActionBt);
        adView.setNativeAd(ad);
    }

    private void bindFacebookAd(final NativeAd ad, View adView) {
        ImageView iconImage = adView.findViewById(R.id.iconIV);
        TextView titleTv = adView.findViewById(R.id.titleTV);
        com.facebook.ads.MediaView contentImage = adView.findViewById(R.id.contentIV);
        TextView bodyTV = adView.findViewById(R.id.bodyTV);
        TextView callToActionBt = adView.findViewById(R.id.callToActionBtn);
        titleTv.setText(ad.getAdTitle());
        bodyTV.setText(ad.getAdBody());
        callToActionBt.setText(ad.getAdCallToAction());
        NativeAd.downloadAndDisplayImage(ad.getAdIcon(), iconImage);
        contentImage.setNativeAd(ad);
        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // The AdChoices view is built in code and added to its container in the inflated layout.
        com.facebook.ads.AdChoicesView adChoicesView = new com.facebook.ads.AdChoicesView(AppLockOptimizeActivity.this, ad, true);
        adChoicesContainer.addView(adChoicesView);
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(callToActionBt);
        // Only the call-to-action button is registered as clickable for the Facebook ad.
        ad.registerViewForInteraction(adView, clickableViews);
    }

    @Override
    protected void onDestroy() {
        // A type outside 1-3 finished without a layout, so there is nothing to stop.
        if (optimizeIcon != null) {
            stopAnimations();
        }
        // adAnimation is set only after an AdMob ad was bound, hence the null check.
        if (adAnimation != null) {
            adAnimation.stop(false);
        }
        super.onDestroy();
    }

    public static void startOptimize(Context context, int optimizeType) {
        Intent intent = new Intent(context, AppLockOptimizeActivity.class);
        intent.putExtra("optimize_type", optimizeType);
        // setFlags replaces any existing flags with NEW_TASK, which allows launching from a
        // non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
