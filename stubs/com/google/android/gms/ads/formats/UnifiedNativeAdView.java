// Stand-in for Google Mobile Ads' UnifiedNativeAdView.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;

// Shows the ad's image in its media view, records the impression once shown and reports clicks on
// the call-to-action.
public class UnifiedNativeAdView extends NativeAdView {
    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(final UnifiedNativeAd ad) {
        // Puts the ad's icon in the media view, whereas the Google Mobile Ads SDK fills its media
        // view with the ad's main media.
        if (mediaView != null && ad.getIcon() != null) {
            mediaView.show(ad.getIcon().getDrawable());
        }
        if (getCallToActionView() != null) {
            getCallToActionView().setOnClickListener(v -> ad.performClick());
        }
        // Runs once the view is attached to a window.
        post(ad::recordImpression);
    }
}
