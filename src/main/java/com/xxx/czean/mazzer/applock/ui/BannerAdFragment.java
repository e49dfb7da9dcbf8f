/*
 * Lock-screen page with a banner ad. The locked app's icon and name are shown at once and a banner
 * request is sent. When the banner loads, the app info is hidden so the ad takes its place.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.xxx.czean.mazzer.R;

public class BannerAdFragment extends AppLockBaseFragment {
    private PublisherAdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.applock_banner_ad_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // App info is shown before the request so the page is not empty while the banner loads, or
        // if it never does.
        loadLockedAppInfo();
        adView = view.findViewById(R.id.app_lock_banner_id);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                hideLockedAppInfo();
            }

            // On failure nothing changes, so the app info stays visible.
            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdLeftApplication() {

            }
        });
    }

    @Override
    public void onDestroyView() {
        // The banner goes with the lock screen's view.
        adView.destroy();
        super.onDestroyView();
    }
}
