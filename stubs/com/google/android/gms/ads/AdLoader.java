// Stand-in for Google Mobile Ads' AdLoader (native ads), offline.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

// An empty ad unit id fails with no fill, any other id loads a plain ad (app label and icon) on
// the main looper.
public class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
    private final AdListener adListener;
    /**
     * These options are stored but never applied, while the library uses them to place the
     * AdChoices overlay.
     */
    private final NativeAdOptions options;

    AdLoader(Builder b) {
        context = b.context;
        adUnitId = b.adUnitId;
        nativeListener = b.nativeListener;
        adListener = b.adListener;
        options = b.options;
    }

    /**
     * The request is ignored and no network call is made, while the real loader fetches the ad
     * from the ad server.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId) || nativeListener == null) {
                if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                return;
            }
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = context.getApplicationInfo();
            nativeListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd(String.valueOf(pm.getApplicationLabel(info)),
                    adUnitId, "Open", new NativeAd.Image(pm.getApplicationIcon(info)), adListener));
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
        private AdListener adListener;
        private NativeAdOptions options;

        public Builder(Context context, String adUnitId) {
            this.context = context.getApplicationContext();
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.options = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
