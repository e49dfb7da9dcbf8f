// Stand-in for Google Mobile Ads' UnifiedNativeAd.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

// A plain ad's assets; reports its impression and clicks to the loader's AdListener until destroyed.
public class UnifiedNativeAd {
    private final String headline, body, callToAction;
    private final NativeAd.Image icon;
    private AdListener listener;
    private final VideoController videoController = new VideoController();
    private boolean impressionRecorded;

    /**
     * This class is public and concrete here so the offline loader can build one, while the
     * library's class is abstract and only the SDK creates instances.
     */
    public UnifiedNativeAd(String headline, String body, String callToAction, NativeAd.Image icon, AdListener listener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.listener = listener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    /** The plain ads carry no rating. */
    public Double getStarRating() {
        return null;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /** Releases the listener: a destroyed ad reports nothing more. */
    public void destroy() {
        listener = null;
    }

    void recordImpression() {
        if (!impressionRecorded && listener != null) {
            impressionRecorded = true;
            listener.onAdImpression();
        }
    }

    void performClick() {
        if (listener != null) listener.onAdClicked();
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
