// Stand-in for Google Mobile Ads' PublisherAdView (banner), offline.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

// The ad unit id comes from the layout attribute adUnitId (no namespace); an empty one fails with
// no fill, any other loads a plain banner (the app's label) on the main looper.
public class PublisherAdView extends FrameLayout {
    private final String adUnitId;
    private AdListener listener;
    private boolean destroyed;

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adUnitId = attrs == null ? null : attrs.getAttributeValue(null, "adUnitId");
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored and no ad size is needed here, while the real view throws
     * IllegalStateException if no ad size has been set before loading.
     */
    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                return;
            }
            TextView banner = new TextView(getContext());
            banner.setGravity(Gravity.CENTER);
            banner.setText(getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()));
            removeAllViews();
            addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            if (listener != null) listener.onAdLoaded();
        });
    }

    /** Drops the banner and the listener; a load still pending does nothing. */
    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
