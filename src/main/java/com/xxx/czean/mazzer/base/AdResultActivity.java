/*
 * Drives a result screen through a fixed sequence: the subclass calls bindViews and setupAds, and
 * the first window focus calls onFirstFocus and showIfReady. Once the primary ad, and the
 * secondary interstitial when enabled, is ready, onAdsReady runs. proceedNext either plays the
 * done animation and opens the interstitial, whose close callback later shows the prompt or the
 * result, or it chooses between the prompt and the result directly. The ready flags are written by
 * the load callbacks and read by showIfReady, proceedNext and the close path, and every ad taken
 * is kept until onDestroy destroys it.
 */
package com.xxx.czean.mazzer.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adlib.base.core.AdCallbacks.AdCallback;
import com.adlib.base.core.AdCallbacks.NativeAdCallback;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.AnimationUtils;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xyz.animations.transition.TransitionOverlay;
import com.xyz.permission.guide.PermissionChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for result screens. It plays a done animation, then shows a primary native ad and, when
 * enabled, a secondary interstitial. bindViews must run before the first onResume, which reads
 * adContainer.
 */
public abstract class AdResultActivity extends ToolbarActivity {

    /**
     * The done views are filled by bindViews and stay null before it runs; startDoneAnimation uses
     * doneImage, doneContainer and doneBgImage.
     */
    protected View doneContainer;
    protected ImageView doneBgImage;
    protected ImageView doneImage;
    protected TextView doneValueText;
    protected TextView doneUnitText;
    protected TextView doneHintText;
    protected TextView doneHint2Text;
    /**
     * Its visibility also marks whether ads are already displayed, and both onResume and
     * PrimaryAdListener branch on it.
     */
    protected FrameLayout adContainer;

    /**
     * The result views are filled by bindViews, and showResult animates resultContainer in.
     */
    protected View resultContainer;
    protected ImageView resultStatusImage;
    protected TextView resultSizeText;
    protected TextView resultHintText;
    protected View resultFlowInfoContainer;
    protected TextView resultFlowInfoSizeText;
    protected TextView resultFlowInfoHintText;

    /**
     * Set on the first window focus so onFirstFocus runs only once.
     */
    protected boolean focusHandled;

    /**
     * The primary native ad key, set by setupAds and used again by onResume, showResult and both
     * prompt paths.
     */
    private String placementKey;
    /**
     * The secondary interstitial key, used only when secondaryEnabled is true.
     */
    private String adKey;

    /**
     * Become true when the ad is already cached in setupAds or when its load callback fires.
     * secondaryEnabled is fixed in setupAds.
     */
    private boolean primaryReady;
    private boolean secondaryReady;
    private boolean secondaryEnabled;

    /**
     * Every ad that addAd places is held here and destroyed in onDestroy; the list grows by one
     * each time, including on each onResume refill.
     */
    private final List<Object> pendingAds = new ArrayList<>();

    /**
     * The running call-to-action bounce, kept so that a newer bind or onDestroy can stop it.
     */
    private YoYo.YoYoString bounceAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counts entries in "locker_guided_count", but only while the feature is enabled.
        if (CleanPolicy.isFeatureEnabled(getApplicationContext())) {
            // Read, increment and write back; a missing value starts from 0, so the first entry
            // stores 1.
            int num = SystemUtils.getIntPref(getApplicationContext(), 0, "locker_guided_count");
            num++;
            SystemUtils.putIntPref(getApplicationContext(), num, "locker_guided_count");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refills only when the ad area is already showing: a newly ready primary ad replaces the
        // current view. Any exception from taking or inflating the ad is dropped so that resume
        // still completes.
        if (adContainer.getVisibility() == View.VISIBLE) {
            // takeAd runs only after isAdReady, so a refill consumes an ad only when one is
            // cached.
            if (AdManager.getInstance().isAdReady(placementKey)) {
                try {
                    Object ad = AdManager.getInstance().takeAd(placementKey);
                    addAd(ad);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The close path relies on the listener's onAnimationEnd to show the prompt or the result.
     */
    protected abstract void animateDone(int delay, Animator.AnimatorListener listener);

    /**
     * Each failed check arrives as true; both callers pass a delay of 400.
     */
    protected abstract void showPermissionPrompt(int delay, boolean permissionNotGranted, boolean memoryNotCleaned, boolean notBoosted, boolean notCooled, String placementKey);

    /**
     * Runs whenever showIfReady finds the required ads ready.
     */
    protected abstract void onAdsReady();

    /**
     * Runs once, on the first window focus, just before showIfReady.
     */
    protected abstract void onFirstFocus();

    /**
     * Consulted by proceedNext when no primary ad is ready, and by the close path to hold back the
     * prompt.
     */
    protected abstract boolean isGuideRequired();

    /**
     * Every lookup uses an id from the subclass's layout, and a missing id leaves that field null.
     */
    protected void bindViews() {
        doneContainer = findViewById(R.id.doneContainer);
        doneBgImage = findViewById(R.id.doneBgIV);
        doneImage = findViewById(R.id.doneIV);
        doneValueText = findViewById(R.id.doneValueTV);
        doneUnitText = findViewById(R.id.doneUnitTV);
        doneHintText = findViewById(R.id.doneHintTV);
        doneHint2Text = findViewById(R.id.doneHint2TV);
        adContainer = findViewById(R.id.fl_adplaceholder);

        resultContainer = findViewById(R.id.resultContainer);
        resultStatusImage = findViewById(R.id.resultStatusIV);
        resultSizeText = findViewById(R.id.resultSizeTV);
        resultHintText = findViewById(R.id.resultHintTV);
        resultFlowInfoContainer = findViewById(R.id.resultFlowInfoContainer);
        resultFlowInfoSizeText = findViewById(R.id.resultFlowInfoSizeTV);
        resultFlowInfoHintText = findViewById(R.id.resultFlowInfoHintTV);
    }

    /**
     * Must run before showIfReady or proceedNext read the flags. A secondary key rejected by
     * isAdOidValid is ignored entirely. The primary ad is loaded only when not already cached; the
     * secondary is always requested, as that registers this screen for the interstitial's close.
     */
    protected void setupAds(String primary, String secondary) {
        this.placementKey = primary;
        this.adKey = secondary;

        // Decided once here; showIfReady and proceedNext read it later.
        this.secondaryEnabled = AdManager.getInstance().isAdOidValid(this, secondary);

        // An ad that is already cached counts as ready at once, so no load callback has to be
        // awaited.
        primaryReady = AdManager.getInstance().isAdReady(primary);
        if (!primaryReady) {
            loadPrimaryAd();
        }

        if (secondaryEnabled) {
            // The cached state is read first, but loadSecondaryAd runs either way.
            this.secondaryReady = AdManager.getInstance().isAdReady(this.adKey);
            loadSecondaryAd();
        }
    }

    private void loadPrimaryAd() {
        AdManager.getInstance().loadNativeAd(this.placementKey, new PrimaryAdListener(this));
    }

    private void loadSecondaryAd() {
        AdManager.getInstance().loadNativeInterstitial(this.adKey, new SecondaryAdListener(this));
    }

    // Waits for the primary ad, and for the secondary one too when it is enabled.
    protected void showIfReady() {
        // Called from the first focus and from each load callback, so onAdsReady can run more than
        // once.
        if (!secondaryEnabled) {
            // Example: with no secondary, a true primaryReady calls onAdsReady at once, and a
            // false one waits for PrimaryAdListener.
            if (primaryReady) {
                onAdsReady();
            }
        } else if (primaryReady && secondaryReady) {
            // Both flags must be true; a ready primary ad without the interstitial waits for
            // SecondaryAdListener.
            onAdsReady();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Later focus gains, for example after a dialog closes, are ignored.
            if (!focusHandled) {
                focusHandled = true;
                onFirstFocus();
                showIfReady();
            }
        }
    }

    /**
     * There are three paths. With the interstitial ready, the done animation runs and then the
     * interstitial shows. With no primary ad and a guide required, only the done animation runs.
     * Otherwise the prompt shows if any of the four checks fails, and the result shows if none
     * does.
     */
    protected void proceedNext() {
        // The interstitial path wins whenever it is ready, whatever the state of the primary ad.
        if (secondaryReady) {
            startDoneAnimation(400, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Checked again at animation end, about 400 ms delay plus 1000 ms of animation
                    // later, because the activity may be finishing or the interstitial may be gone
                    // by then.
                    if (!isFinishing() && AdManager.getInstance().isAdReady(adKey)) {
                        // Opened only after the animation, so the done state is seen before the
                        // interstitial covers it.
                        AdManager.getInstance().openNativeInterstitial(AdResultActivity.this, adKey);

                        // Zero enter and exit animations, so no window transition plays; the
                        // overlay in the accent color covers the switch.
                        AdResultActivity.this.overridePendingTransition(0, 0);

                        TransitionOverlay.show(getApplicationContext(), ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                    }
                }
            });
        } else if (!primaryReady && isGuideRequired()) {
            // No listener is passed, so on this path only the animation plays and no prompt or
            // result follows from here.
            startDoneAnimation(400, null);
        } else {
            // The four checks are read fresh on each call, not cached from earlier.
            boolean notGranted = !PermissionChecker.isGranted(getApplicationContext());
            boolean notCleaned = !CleanPolicy.isRecentlyCleaned(getApplicationContext());
            boolean notBoosted = !CleanPolicy.isRecentlyBoosted(getApplicationContext());
            boolean notCooled = !CleanPolicy.isRecentlyCooled(getApplicationContext());

            // Example: with permission granted and recent clean and boost but no recent cool, only
            // notCooled is true and the prompt shows with just that flag set.
            if (notGranted || notCleaned || notBoosted || notCooled) {
                showPermissionPrompt(400, notGranted, notCleaned, notBoosted, notCooled, placementKey);
            } else {
                showResult(400);
            }
        }
    }

    /**
     * takeAd may return null. addAd then does nothing, and the container animates in empty.
     */
    protected void showResult(int delay) {
        Object ad = AdManager.getInstance().takeAd(placementKey);
        addAd(ad);

        // Both views use the same delay; the ad container alone gets an accelerating curve.
        AnimationUtils.animateIn(resultContainer, delay);
        AnimationUtils.animateIn(adContainer, delay, new AccelerateInterpolator());
    }

    protected void startDoneAnimation(int after, Animator.AnimatorListener listener) {
        // doneImage is made visible here, and the reveal of doneContainer over doneBgImage starts
        // after after ms and lasts 1000 ms.
        doneImage.setVisibility(View.VISIBLE);
        Animator animator = AnimationUtils.createRevealAnimator(doneContainer, doneBgImage, after, 1000L);
        if (listener != null) {
            animator.addListener(listener);
        }
    }

    /**
     * Every non-null ad is kept in pendingAds for onDestroy, which destroys it. Only NativeAd and
     * UnifiedNativeAd are rendered; other types are kept but never shown.
     */
    private void addAd(Object ad) {
        if (ad != null) {
            // The ad is added before rendering, so an ad whose inflation throws is still destroyed
            // in onDestroy.
            pendingAds.add(ad);

            if (ad instanceof NativeAd) {
                inflateFacebookAd((NativeAd) ad);
            } else if (ad instanceof UnifiedNativeAd) {
                inflateAdmobAd((UnifiedNativeAd) ad);
            }
        }
    }

    private void inflateFacebookAd(NativeAd ad) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; showAdView attaches it to adContainer.
        View adView = inflater.inflate(R.layout.fb_ad, null);

        bindFacebookAd(ad, adView);
        showAdView(adView);
    }

    private void inflateAdmobAd(UnifiedNativeAd ad) {
        // The root of ad_app_install must be a UnifiedNativeAdView, or this cast fails.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_app_install, null);

        bindAdmobAd(ad, adView);
        showAdView(adView);
    }

    private void showAdView(View adView) {
        // Clearing first keeps at most one ad view in the container when onResume adds a newer ad.
        adContainer.removeAllViews();
        adContainer.addView(adView);
    }

    private void bindAdmobAd(UnifiedNativeAd ad, UnifiedNativeAdView adView) {
        ad.getVideoController();

        // Set the media view.
        adView.setMediaView(adView.findViewById(R.id.contentIV));

        // Each asset view is registered with the ad view first, so the getters below return these
        // same views.
        adView.setHeadlineView(adView.findViewById(R.id.titleTV));
        adView.setBodyView(adView.findViewById(R.id.bodyTV));
        adView.setCallToActionView(adView.findViewById(R.id.callToActionBtn));
        adView.setIconView(adView.findViewById(R.id.iconIV));

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        final TextView cta = (TextView) adView.getCallToActionView();
        cta.setText(ad.getCallToAction());
        // An ad without an icon keeps the icon's space empty.
        if (ad.getIcon() == null) {
            // INVISIBLE keeps the icon's space in the layout, unlike GONE.
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
        }

        // YoYo.INFINITE bounces the call-to-action without end; a newer ad's bind or onDestroy stops
        // it.
        if (bounceAnimation != null) {
            bounceAnimation.stop(false);
        }
        // Each bounce lasts 1000 ms and repeats until stopped.
        bounceAnimation = YoYo.with(Techniques.Bounce).duration(1000).repeat(YoYo.INFINITE).playOn(cta);

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(ad);
    }

    private void bindFacebookAd(NativeAd ad, View adView) {
        // Uses the same ids as the AdMob layout, but here contentIV must be a com.facebook.ads
        // MediaView.
        ImageView iconImg = adView.findViewById(R.id.iconIV);
        TextView adTitle = adView.findViewById(R.id.titleTV);
        com.facebook.ads.MediaView mediaView = adView.findViewById(R.id.contentIV);
        TextView adBody = adView.findViewById(R.id.bodyTV);
        TextView adCallToAction = adView.findViewById(R.id.callToActionBtn);

        adTitle.setText(ad.getAdTitle());
        adBody.setText(ad.getAdBody());
        adCallToAction.setText(ad.getAdCallToAction());

        // The icon is fetched and placed by the SDK's own helper rather than bound here.
        NativeAd.downloadAndDisplayImage(ad.getAdIcon(), iconImg);
        mediaView.setNativeAd(ad);

        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // Each bind inflates a fresh adView, so only one AdChoices view ever sits in its
        // container.
        AdChoicesView adChoicesView = new AdChoicesView(this, ad, true);
        adChoicesContainer.addView(adChoicesView);

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adCallToAction);
        // Only the call-to-action is registered as clickable; taps elsewhere on adView do not
        // count as clicks.
        ad.registerViewForInteraction(adView, clickableViews);
    }

    /**
     * Load callback for the primary native ad. The activity is held weakly, and a finishing
     * activity is ignored.
     */
    private static class PrimaryAdListener implements NativeAdCallback {
        /**
         * Held weakly so a slow ad load does not keep a closed activity in memory.
         */
        private WeakReference<AdResultActivity> activityRef;

        PrimaryAdListener(AdResultActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onAdLoaded(String key, int requestCode, Object message) {
            AdResultActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // A load that arrives while ads are already visible does not trigger onAdsReady
                // again; onResume places that ad instead.
                boolean displayed = activity.adContainer.getVisibility() == View.VISIBLE;
                if (!displayed) {
                    activity.primaryReady = true;
                    activity.showIfReady();
                }
            }
        }

        @Override
        public void onAdError(String key, int requestCode, String message) {

        }

        @Override
        public void onAdClicked(String key, int requestCode) {
            AdResultActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // A click requests a fresh primary ad, which onResume can then place into the
                // still visible container.
                activity.loadPrimaryAd();
            }
        }

        @Override
        public void onAdImpression(String key, int requestCode) {

        }

    }

    /**
     * Load and close callback for the secondary interstitial. The activity is held weakly.
     */
    private static class SecondaryAdListener implements AdCallback {
        /**
         * Held weakly for the same reason as in PrimaryAdListener.
         */
        private WeakReference<AdResultActivity> activityRef;

        SecondaryAdListener(AdResultActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onAdLoaded(final String key, int requestCode, Object message) {
            final AdResultActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Unlike the primary listener, this has no displayed check, so a late load still
                // sets the flag and calls showIfReady again.
                activity.secondaryReady = true;
                activity.showIfReady();
            }
        }

        @Override
        public void onAdError(String key, int requestCode, String message) {
        }

        @Override
        public void onAdClicked(String key, int requestCode) {
        }

        @Override
        public void onAdImpression(String key, int requestCode) {
        }

        @Override
        public void onAdOpened(String key, int requestCode, Object message) {
        }

        /**
         * Continues the flow after the interstitial closes. Example: all four checks pass, so
         * anyCheckFailed and showPrompt are false, and the result shows only if primaryReady;
         * otherwise nothing happens. The prompt shows only when no guide is required.
         */
        @Override
        public void onAdClosed(String key, int requestCode, Object message) {
            final AdResultActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                final Context context = activity.getApplicationContext();
                // The checks are taken when the interstitial closes, not when the animation ends,
                // and are captured as finals for the listener.
                final boolean notGranted = !PermissionChecker.isGranted(context);
                final boolean notCleaned = !CleanPolicy.isRecentlyCleaned(context);
                final boolean notBoosted = !CleanPolicy.isRecentlyBoosted(context);
                final boolean notCooled = !CleanPolicy.isRecentlyCooled(context);
                final boolean anyCheckFailed = notGranted || notCleaned || notBoosted || notCooled;
                // Example: a guide is required and primaryReady is true, so showPrompt is false,
                // animateDone runs, and its end calls showResult.
                final boolean showPrompt = !activity.isGuideRequired() && anyCheckFailed;
                // When neither holds, no animation runs and the screen stays as the interstitial
                // left it.
                if (showPrompt || activity.primaryReady) {
                    activity.animateDone(400, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Fetched again because the animation ends later, by which time the
                            // activity may be gone or finishing.
                            AdResultActivity activity = activityRef.get();
                            if (activity != null && !activity.isFinishing()) {
                                if (showPrompt) {
                                    activity.showPermissionPrompt(400, notGranted, notCleaned, notBoosted, notCooled, activity.placementKey);
                                } else {
                                    activity.showResult(400);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void finish() {
        if (CleanPolicy.isFeatureEnabled(getApplicationContext())) {
            int num = SystemUtils.getIntPref(getApplicationContext(), 0, "locker_guided_count");
            if (num > 0) {
                if ((num % 5) == 0) {
                }
            }
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the endless bounce on the call-to-action before the views are torn down.
        if (bounceAnimation != null) {
            // stop(false) stops the bounce without first playing it to its end.
            bounceAnimation.stop(false);
        }

        // Each ad is destroyed through its own SDK class, and a held object that matches none of
        // these types is left as it is.
        for (Object ad : pendingAds) {
            if (ad instanceof NativeContentAd) {
                ((NativeContentAd) ad).destroy();
            } else if (ad instanceof NativeAppInstallAd) {
                ((NativeAppInstallAd) ad).destroy();
            } else if (ad instanceof UnifiedNativeAd) {
                ((UnifiedNativeAd) ad).destroy();
            } else if (ad instanceof NativeAd) {
                ((NativeAd) ad).destroy();
            }
        }

        // super.onDestroy runs last, after every held ad has been destroyed.
        super.onDestroy();
    }
}
