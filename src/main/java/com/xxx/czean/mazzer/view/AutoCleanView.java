/*
 * Builds an overlay that shows a cleaning result next to a native ad. The constructor inflates the
 * layout and then follows one of two flows chosen by mode. Mode 1 runs a fan animation before it
 * reveals the result; every other mode shows a storage result at once. Next it shows an ad that
 * AdManager already holds or starts a load, and showing an ad ends a running fan so the result
 * appears. Attach and detach toggle AutoCleanManager's started flag, and detach also stops the
 * bounces and the fan.
 */
package com.xxx.czean.mazzer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adlib.base.core.AdCallbacks.NativeAdCallback;
import com.airbnb.lottie.LottieAnimationView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.ads.AdChoicesView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xxx.czean.mazzer.device.AnimationUtils;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xxx.czean.mazzer.manager.AutoCleanManager;
import com.xxx.czean.mazzer.manager.OverlayManager;
import com.xxx.czean.mazzer.bean.MemorySizeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AutoCleanView extends RelativeLayout implements View.OnClickListener {

    private LayoutInflater inflater;
    /**
     * 1 selects the memory flow with the fan and the ad id "auto_boost_id"; any other value
     * selects the storage flow with "uninstall_clean_oid".
     */
    private int mode;
    private View confirmContainer;
    private TextView remainingText;
    private View fanContainer;
    private View bottomFan;
    private View topFan;
    private View resultContainer;
    private FrameLayout adPlaceholder;
    /**
     * Stays null unless mode is 1, which is why showAd and onDetachedFromWindow check it first.
     */
    private ValueAnimator fanAnimator;
    private LottieAnimationView loadingAnimation;
    /**
     * Holds every endless bounce this view starts, on the clean button and on each bound ad's
     * call-to-action, so onDetachedFromWindow can stop them all.
     */
    private final List<YoYo.YoYoString> bounces = new ArrayList<>();

    public AutoCleanView(Context context, int mode) {
        super(context);
        this.mode = mode;
        this.inflater = LayoutInflater.from(getContext());
        // initViews runs inside the constructor, so mode and inflater must be assigned before this
        // call.
        initViews();
    }

    private void initViews() {
        inflater.inflate(R.layout.activity_auto_clean, this);
        confirmContainer = findViewById(R.id.cleanConfirmContainer);
        remainingText = findViewById(R.id.remainingTV);
        findViewById(R.id.closeIV).setOnClickListener(this);
        Button btn = findViewById(R.id.cleanBtn);
        btn.setOnClickListener(this);
        // The bounce on the clean button repeats until the view is detached.
        bounces.add(YoYo.with(Techniques.Bounce).duration(1000).repeat(YoYo.INFINITE).playOn(btn));
        findViewById(R.id.cancelBtn).setOnClickListener(this);

        fanContainer = findViewById(R.id.fanContainer);
        bottomFan = findViewById(R.id.bottomFanIV);
        topFan = findViewById(R.id.topFanIV);

        resultContainer = findViewById(R.id.resultContainer);
        TextView cleanedSize = findViewById(R.id.cleanedSizeTV);
        TextView cleanedStatus = findViewById(R.id.cleanedStatusTV);
        adPlaceholder = findViewById(R.id.fl_adplaceholder);
        loadingAnimation = findViewById(R.id.animation_view_loading);

        Random random = new Random();
        String sizeStr;
        if (mode == 1) {
            // The released size is this fixed base plus a random amount below 200 MiB, so it is
            // drawn per view rather than measured.
            long baseSize = 223927296L;
            sizeStr = MemorySizeInfo.formatSize(baseSize + random.nextInt(200 * 1024 * 1024));
            cleanedStatus.setText(R.string.memory_released);
            // The fan starts before the ad lookup below, so an ad that is ready at once ends it
            // almost immediately through showAd.
            startFanAnimation();
        } else {
            // Picks 1 to 6 whole MiB and then adds less than 1 MiB more. For example, nextInt(6)=2
            // and a second draw of 524288 give 3 MiB plus 512 KiB.
            long baseSize = (random.nextInt(6) + 1) * 1024 * 1024;
            sizeStr = MemorySizeInfo.formatSize(baseSize + random.nextInt(1024 * 1024));
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(sizeStr);
            sb.append(" ");
            sb.append(getContext().getString(R.string.remaining_hint));
            // Both spans cover only the size text, so the highlight colour and text size apply to
            // the number and not to the hint after it.
            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.auto_clean_highlight)), 0, sizeStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            sb.setSpan(new AbsoluteSizeSpan(getContext().getResources().getDimensionPixelSize(R.dimen.highlight)), 0, sizeStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            remainingText.setText(sb);
            cleanedStatus.setText(R.string.space_released);
            // With no fan in this mode, the result container appears right away with a 200 ms
            // entry animation.
            resultContainer.setVisibility(VISIBLE);
            AnimationUtils.animateIn(resultContainer, 200);
            AnalyticsUtils.logEvent("CATEGORY_DIALOG:uninstall_clean", "show", null);
        }
        cleanedSize.setText(sizeStr);

        Object ad = null;
        if (mode == 1) {
            // Each mode takes the ad stored under its own id, which is the same id requestAd
            // loads.
            ad = AdManager.getInstance().takeAd("auto_boost_id");
        } else {
            ad = AdManager.getInstance().takeAd("uninstall_clean_oid");
        }
        // A ready ad is shown synchronously; otherwise a load starts and the ad is shown from its
        // callback.
        if (ad != null) {
            showAd(ad);
        } else {
            requestAd();
        }
    }

    private void startFanAnimation() {
        fanContainer.setVisibility(VISIBLE);
        // 360*53 degrees is 53 full turns over 8 s, and AccelerateInterpolator makes the fans
        // speed up toward the end.
        fanAnimator = ValueAnimator.ofFloat(0, 360 * 53f);
        fanAnimator.setDuration(8000);
        fanAnimator.setInterpolator(new AccelerateInterpolator());
        fanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float angle = (Float) valueAnimator.getAnimatedValue();
                bottomFan.setRotation(angle);
                // The top fan turns the same angle in the opposite direction.
                topFan.setRotation(-angle);
            }
        });
        fanAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The result is revealed only after the fan fades out, whether the animator ran
                // its full course or showAd called end().
                AnimationUtils.animateOut(fanContainer, 200, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fanContainer.setVisibility(GONE);
                        resultContainer.setVisibility(VISIBLE);
                        AnimationUtils.animateIn(resultContainer, 200);
                    }
                });
            }
        });
        fanAnimator.start();
    }

    private void requestAd() {
        String oid = null;
        if (mode == 1) {
            oid = "auto_boost_id";
        } else {
            oid = "uninstall_clean_oid";
        }
        AdManager adManager = AdManager.getInstance();
        // On load, the callback takes the ad again through takeAd, using the callback's oid,
        // instead of using its ad argument.
        adManager.loadNativeAd(oid, new NativeAdCallback() {
            @Override
            public void onAdLoaded(String oid, int adType, Object ad) {
                if (getContext() != null) {
                    if ("auto_boost_id".equals(oid)) {
                        showAd(AdManager.getInstance().takeAd("auto_boost_id"));
                    } else {
                        showAd(AdManager.getInstance().takeAd("uninstall_clean_oid"));
                    }
                }
            }

            @Override
            public void onAdError(String oid, int adType, String errorMessage) {

            }

            @Override
            public void onAdImpression(String oid, int adType) {

            }

            @Override
            public void onAdClicked(String oid, int adType) {
                // A tap on the ad hides the whole overlay.
                if (getContext() != null) {
                    OverlayManager.hide(getContext());
                }
            }
        });
    }

    private void showAd(Object ad) {
        if (fanAnimator != null && fanAnimator.isRunning()) {
            // end() jumps to the final rotation and fires onAnimationEnd, so the result container
            // appears together with the ad.
            fanAnimator.end();
        }
        if (loadingAnimation != null) {
            loadingAnimation.setVisibility(GONE);
        }
        // Ad types other than these three show nothing, though the loading animation has already
        // been hidden.
        if (ad instanceof com.facebook.ads.NativeAd) {
            showFacebookAd((com.facebook.ads.NativeAd) ad);
        } else if (ad instanceof NativeAppInstallAd) {
            showAppInstallAd((NativeAppInstallAd) ad);
        } else if (ad instanceof NativeContentAd) {
            showContentAd((NativeContentAd) ad);
        }
    }

    private void showFacebookAd(com.facebook.ads.NativeAd ad) {
        // Inflated without a parent; addAdView attaches it to the placeholder.
        View adView = inflater.inflate(R.layout.fb_ad2, null);
        bindFacebookAd(ad, adView);
        addAdView(adView);
    }

    private void showAppInstallAd(NativeAppInstallAd ad) {
        NativeAppInstallAdView nativeAdView = (NativeAppInstallAdView) inflater.inflate(R.layout.ad_app_install2, null);
        bindAppInstallAd(ad, nativeAdView);
        addAdView(nativeAdView);
    }

    private void showContentAd(NativeContentAd ad) {
        NativeContentAdView nativeAdView = (NativeContentAdView) inflater.inflate(R.layout.ad_content2, null);
        bindContentAd(ad, nativeAdView);
        addAdView(nativeAdView);
    }

    private void addAdView(View adView) {
        // Removing first keeps at most one ad in the placeholder if showAd runs more than once.
        adPlaceholder.removeAllViews();
        adPlaceholder.addView(adView);
    }

    private void bindAppInstallAd(NativeAppInstallAd ad, NativeAppInstallAdView nativeAdView) {
        ad.getVideoController();
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.titleTV));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.bodyTV));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.callToActionBtn));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.iconIV));
        // Each asset view is registered with the ad view before it is filled, and setNativeAd
        // comes last, after every asset is set.
        nativeAdView.setMediaView(nativeAdView.findViewById(R.id.contentIV));

        ((TextView) nativeAdView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) nativeAdView.getBodyView()).setText(ad.getBody());
        TextView action = (TextView) nativeAdView.getCallToActionView();
        action.setText(ad.getCallToAction());

        ((ImageView) nativeAdView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
        // The call-to-action bounce is kept in bounces so that detaching the view stops it.
        bounces.add(YoYo.with(Techniques.Bounce).duration(1000).repeat(YoYo.INFINITE).playOn(action));

        nativeAdView.setNativeAd(ad);
    }

    private void bindContentAd(NativeContentAd ad, NativeContentAdView nativeAdView) {
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.titleTV));
        nativeAdView.setMediaView(nativeAdView.findViewById(R.id.contentMV));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.bodyTV));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.callToActionBtn));
        nativeAdView.setLogoView(nativeAdView.findViewById(R.id.iconIV));

        ((TextView) nativeAdView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) nativeAdView.getBodyView()).setText(ad.getBody());
        TextView action = (TextView) nativeAdView.getCallToActionView();
        action.setText(ad.getCallToAction());
        bounces.add(YoYo.with(Techniques.Bounce).duration(1000).repeat(YoYo.INFINITE).playOn(action));
        NativeAd.Image icon = ad.getLogo();
        // A missing logo hides the icon view with INVISIBLE, which keeps its layout space.
        if (icon == null) {
            nativeAdView.getLogoView().setVisibility(INVISIBLE);
        } else {
            ((ImageView) nativeAdView.getLogoView()).setImageDrawable(icon.getDrawable());
            nativeAdView.getLogoView().setVisibility(VISIBLE);
        }

        nativeAdView.setNativeAd(ad);
    }

    private void bindFacebookAd(com.facebook.ads.NativeAd ad, View parent) {
        ImageView icon = parent.findViewById(R.id.iconIV);
        TextView title = parent.findViewById(R.id.titleTV);
        com.facebook.ads.MediaView contentImage = parent.findViewById(R.id.contentIV);
        TextView body = parent.findViewById(R.id.bodyTV);
        TextView action = parent.findViewById(R.id.callToActionBtn);

        title.setText(ad.getAdTitle());
        body.setText(ad.getAdBody());
        action.setText(ad.getAdCallToAction());
        // The SDK helper downloads the ad icon into the ImageView.
        com.facebook.ads.NativeAd.downloadAndDisplayImage(ad.getAdIcon(), icon);
        contentImage.setNativeAd(ad);
        LinearLayout adChoicesContainer = parent.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(getContext(), ad, true);
        adChoicesContainer.addView(adChoicesView);
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(action);
        // Only the call-to-action is passed as clickable, so taps elsewhere on the ad view do not
        // open the ad.
        ad.registerViewForInteraction(parent, clickableViews);
    }

    @Override
    protected void onAttachedToWindow() {
        // Marks the overlay as running for AutoCleanManager; detaching the view clears the flag
        // again.
        AutoCleanManager.setStarted(true);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        AutoCleanManager.setStarted(false);
        // The overlay is not shown again, so its endless bounces and the fan stop here; the fan's
        // listeners go first so its end does not animate the detached views.
        for (YoYo.YoYoString bounce : bounces) {
            bounce.stop(false);
        }
        if (fanAnimator != null) {
            fanAnimator.removeAllListeners();
            fanAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The clean button only logs a click and leaves the overlay open.
            case R.id.cleanBtn:
                AnalyticsUtils.logEvent("CATEGORY_DIALOG:uninstall_clean", "click", null);
                break;
            case R.id.cancelBtn:
            // Both cancel and close hide the overlay through OverlayManager.
            case R.id.closeIV:
                OverlayManager.hide(getContext());
                break;
        }
    }
}
