/*
 * Shows a full-screen native ad opened by AdManager.openNativeInterstitial. onCreate picks a
 * layout stub by screen aspect ratio, takes the pending callback and the cached native ad for the
 * intent's oid, binds the ad into a UnifiedNativeAdView, shows this app's own name and icon,
 * bounces the call-to-action button and listens for a local close broadcast. If no fresh native ad
 * is cached the screen finishes immediately. finish reports onAdClosed to the pending callback
 * once, and onDestroy unregisters the receiver, stops the animation and destroys the ad.
 */
package com.xxx.czean.mazzer.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.adlib.base.core.AdCallbacks.AdCallback;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.xxx.czean.mazzer.device.DisplayUtil;
import com.xxx.czean.mazzer.R;

public class AdmobNativeInterstitialAdActivity extends AppCompatActivity {
    private ImageView closeButton;

    private FrameLayout adContainer;
    private ImageView appIconView;
    private TextView appNameView;
    private TextView ctaView;

    /**
     * Taken from AdManager in loadAd and cleared after the first close report.
     */
    private AdCallback adCallback;
    private UnifiedNativeAd nativeAd;
    private YoYo.YoYoString ctaAnimation;

    private String adOid;
    private final CloseReceiver closeReceiver = new CloseReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admob_native_interstitial_ad);

        // Views are found before loadAd because populateAd adds the ad to adContainer and sets
        // ctaView, which startCtaAnimation then needs; finish inside loadAd does not stop the
        // remaining steps.
        initViews();
        setCloseListener();
        loadAd();


        showAppInfo();
        startCtaAnimation();
        registerCloseReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void initViews() {
        adContainer = findViewById(R.id.ad_container_placeholder);
        closeButton = findViewById(R.id.close_interstitial_btn);

        int screenHeight = DisplayUtil.getScreenHeight(getApplicationContext());
        int screenWidth = DisplayUtil.getScreenWidth(getApplicationContext());
        float ratio = 0;
        // A zero dimension leaves ratio at 0, which selects the small stub.
        if (screenWidth > 0 && screenHeight > 0) {
            ratio = (screenHeight * 1.0f) / screenWidth;
        }
        ViewStub stub = null;
        // For example, 1080×1920 gives 1.78 and the small stub, while 1080×2160 gives 2.0 and the
        // big stub.
        if (ratio < 1.9) {
            stub = findViewById(R.id.smallStub);
        } else {
            stub = findViewById(R.id.bigStub);
        }
        stub.inflate();

        appIconView = findViewById(R.id.current_app_icon);
        appNameView = findViewById(R.id.current_app_name);
    }

    private void setCloseListener() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadAd() {
        Intent intent = getIntent();

        adOid = intent.getStringExtra(AdManager.EXTRA_NATIVE_AD_OID);

        // The callback is taken before the ad so that even when no ad is available, the finish
        // below still reports a close to it.
        adCallback = AdManager.getInstance().takePendingCallback(adOid);

        // takeAd removes the ad from the cache, so the same ad is never shown twice; an
        // interstitial cached under this oid is not a UnifiedNativeAd and closes the screen.
        Object ad = AdManager.getInstance().takeAd(adOid);
        if (ad != null) {
            if (ad instanceof UnifiedNativeAd) {
                nativeAd = (UnifiedNativeAd) ad;
                populateAd(nativeAd);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void startCtaAnimation() {
        // ctaView stays null when no ad was populated, so no animation starts.
        if (ctaView != null) {
            // Repeats forever until onDestroy stops it.
            ctaAnimation = YoYo.with(Techniques.Bounce)
                    .duration(1200)
                    .repeat(YoYo.INFINITE)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .playOn(ctaView);
        }
    }

    private void showAppInfo() {
        try {
            PackageManager appPackageManager = getPackageManager();
            // Any lookup failure is swallowed and the icon and name views keep their layout
            // defaults.
            String appName = appPackageManager.getApplicationLabel(appPackageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)).toString();

            Drawable appIcon = appPackageManager.getApplicationIcon(getPackageName());

            appIconView.setImageDrawable(appIcon);
            appNameView.setText(appName.toUpperCase());
        } catch (Exception ignore) {

        }
    }

    private void registerCloseReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter(AdManager.ACTION_CLOSE_NATIVE_AD);
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
            // reach it.
            LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter);
        } catch (Exception ignore) {
        }
    }

    private void populateAd(UnifiedNativeAd ad) {
        VideoController videoController = ad.getVideoController();

        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Inflated without a parent and attached to adContainer only after all assets are bound.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) this.getLayoutInflater().inflate(R.layout.admob_native_interstitial_ad, null);

        View ratingView = adView.findViewById(R.id.appinstall_stars);
        ratingView.setVisibility(View.VISIBLE);

        adView.setHeadlineView(adView.findViewById(R.id.ad_title_tv));
        adView.setMediaView(adView.findViewById(R.id.contentMV));
        adView.setBodyView(adView.findViewById(R.id.ad_description_tv));
        // Kept in a field so startCtaAnimation can bounce the same button the ad uses as its call
        // to action.
        ctaView = adView.findViewById(R.id.ad_btn_tv);
        adView.setCallToActionView(ctaView);
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());

        NativeAd.Image icon = ad.getIcon();
        if (icon != null) {
            adView.getIconView().setVisibility(View.VISIBLE);
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
        } else {
            adView.getIconView().setVisibility(View.INVISIBLE);
        }

        Double rating = ad.getStarRating();
        // Ratings below 3.5 are hidden; INVISIBLE keeps the space, so a 3.4 rating leaves a gap
        // while 4.0 shows the bar.
        if (rating == null || rating < 3.5) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(ad.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // Called after every asset view is registered and filled, so the SDK sees the complete
        // view.
        adView.setNativeAd(ad);

        adContainer.addView(adView);

    }

    @Override
    public void finish() {
        // The close is reported on the first finish() call only. When no callback was pending,
        // no close is reported.
        if (adCallback != null) {
            // No ad object is passed with the close, only the oid and type.
            adCallback.onAdClosed(adOid, AdManager.ADMOB_AD, null);
            adCallback = null;
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        // The endless bounce and the shown ad are released with the screen.
        if (ctaAnimation != null) {
            ctaAnimation.stop(false);
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }

        super.onDestroy();
    }

    /**
     * Finishes only when the broadcast's oid equals this screen's non-empty oid and the screen is
     * not already finishing; a broadcast for "cleaner_oid" leaves a screen showing "wifi_oid"
     * open.
     */
    final class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AdManager.ACTION_CLOSE_NATIVE_AD.equals(action)) {
                String oid = intent.getStringExtra(AdManager.EXTRA_NATIVE_AD_OID);

                if (!TextUtils.isEmpty(adOid)
                        && !TextUtils.isEmpty(oid)
                        && adOid.equals(oid) && !isFinishing()) {
                    finish();
                }
            }
        }
    }
}
