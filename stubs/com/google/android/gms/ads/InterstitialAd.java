// Stand-in for Google Mobile Ads' InterstitialAd, offline.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

// An empty ad unit id fails with no fill, any other id loads on the main looper; show() reports
// opened, then closed (posted).
public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(() -> {
            loaded = !TextUtils.isEmpty(adUnitId);
            if (listener == null) return;
            if (loaded) listener.onAdLoaded();
            else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    /**
     * Nothing is displayed here, while the real SDK opens a full-screen ad and reports closed only
     * when the user dismisses it.
     */
    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) listener.onAdOpened();
        handler.post(() -> {
            if (listener != null) listener.onAdClosed();
        });
    }
}
