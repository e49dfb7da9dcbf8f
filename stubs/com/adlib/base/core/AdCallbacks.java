// Stand-in for the ad mediation library's callback interfaces (the ones AdManager reports to).
package com.adlib.base.core;

public final class AdCallbacks {
    private AdCallbacks() {
    }

    public interface NativeAdCallback {
        void onAdLoaded(String oid, int type, Object ad);

        void onAdError(String oid, int type, String message);

        void onAdClicked(String oid, int type);

        void onAdImpression(String oid, int type);
    }

    public interface AdCallback extends NativeAdCallback {
        void onAdOpened(String oid, int type, Object ad);

        void onAdClosed(String oid, int type, Object ad);
    }
}
