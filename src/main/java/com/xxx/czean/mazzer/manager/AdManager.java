/*
 * Loads Google Mobile Ads interstitial and native ads for placement keys (oids), caches each
 * loaded ad with its load time, and hands it out once through takeAd while it is under an hour
 * old. getAdUnitId picks the unit id from remote config first, then from a table chosen by the
 * attribution campaign, then from built-in defaults. Each successful load, show and click is
 * logged to analytics with the shared fields from buildAnalyticsParams. For native interstitials,
 * loadNativeInterstitial parks the caller's callback in pendingCallbacks and
 * openNativeInterstitial starts AdmobNativeInterstitialAdActivity, which takes that callback and
 * the cached ad by the same oid, so the ad must already be loaded or the screen closes at once.
 */
package com.xxx.czean.mazzer.manager;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.adlib.base.core.AdCallbacks.AdCallback;
import com.adlib.base.core.AdCallbacks.NativeAdCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.kochava.base.Tracker;
import com.koala.analytics.module.AnalyticsEvent;
import com.koala.analytics.module.AnalyticsManager;
import com.xxx.czean.mazzer.KoalaApplication;
import com.xxx.czean.mazzer.config.remote.RemoteConfig;
import com.xxx.czean.mazzer.device.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide singleton; all ad state lives in its instance maps.
 */
public class AdManager {
    /**
     * Passed as the type argument in every callback this class and the activity make.
     */
    public final static int ADMOB_AD = 1;

    public final static String PRODUCT_ADREQUEST = "product_adrequest";
    public final static String PRODUCT_AD_SHOW = "product_adshow";
    public final static String PRODUCT_AD_CLICK = "product_adclick";

    /**
     * Intent extra key carrying the oid to the native interstitial screen and inside close
     * broadcasts.
     */
    public final static String EXTRA_NATIVE_AD_OID = "EXTRA_NATIVE_AD_OID";

    /**
     * Local broadcast action; an open native interstitial screen whose oid matches the broadcast's
     * extra finishes itself.
     */
    public final static String ACTION_CLOSE_NATIVE_AD = "ACTION_CLOSE_NATIVE_INT_AD";

    /**
     * Pairs a loaded ad object with the elapsedRealtime time it arrived.
     */
    private final static class CachedAd {
        private Object ad;
        private long loadTime;

        CachedAd(Object ad, long loadTime) {
            this.ad = ad;
            this.loadTime = loadTime;
        }

        /**
         * elapsedRealtime is unaffected by wall-clock changes; an ad loaded at 1,000,000 ms stays
         * fresh until just before 4,600,000 ms.
         */
        boolean isFresh() {
            // Ads are fresh for 1 hour
            return ad != null && (SystemClock.elapsedRealtime() - loadTime < DateUtils.HOUR_IN_MILLIS);
        }
    }


    private static final Map<String, String> noAdUnitIds = new HashMap<>();
    /**
     * Default oid-to-unit-id table, used when neither remote config has the oid and the campaign
     * is not FB, adw or Tyroo, and as the fallback when reading a remote value throws; an oid
     * missing here yields null.
     */
    private static final Map<String, String> adUnitIds = new HashMap<>();


    static {
        noAdUnitIds.put("cleaner_oid", "");
        noAdUnitIds.put("booster_oid", "");
        noAdUnitIds.put("cooler_oid", "");
        noAdUnitIds.put("app_opened_interstitial_oid", "");
        noAdUnitIds.put("auto_boost_id", "");
        noAdUnitIds.put("uninstall_clean_oid", "");

        adUnitIds.put("cleaner_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("booster_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("cooler_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("applock_oid", "");
        adUnitIds.put("applock2_oid", "");
        adUnitIds.put("general_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("auto_boost_id", "");
        adUnitIds.put("auto_boost_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        adUnitIds.put("uninstall_clean_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("smart_locker_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("native_interstitial_open_self_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("opt_cleaner_native_interstitial_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("opt_cooler_native_interstitial_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("opt_boost_native_interstitial_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("opt_battery_native_interstital_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("other_app_opened_interstitial_oid", "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        adUnitIds.put("present_screen_oid", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        adUnitIds.put("smart_lock_banner_oid", "YOUR_ADMOB_BANNER_AD_UNIT_ID");
        adUnitIds.put("wifi_oid", "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        adUnitIds.put("wifi_interstitial_oid", "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");

    }

    /**
     * Consulted instead of the defaults when the attribution campaign is "FB" or "adw".
     */
    private static final Map<String, String> fbAdUnitIds = new HashMap<>();

    static {
        fbAdUnitIds.put("cleaner_oid", "");
        fbAdUnitIds.put("booster_oid", "");
        fbAdUnitIds.put("cooler_oid", "");
        fbAdUnitIds.put("applock_oid", "");
        fbAdUnitIds.put("applock2_oid", "");
        fbAdUnitIds.put("general_oid", "");
        fbAdUnitIds.put("auto_boost_id", "");
        fbAdUnitIds.put("auto_boost_interstitial_id", "");
        fbAdUnitIds.put("uninstall_clean_oid", "");
        fbAdUnitIds.put("smart_locker_oid", "");
        fbAdUnitIds.put("native_interstitial_open_self_oid", "");
        fbAdUnitIds.put("opt_cleaner_native_interstitial_oid", "");
        fbAdUnitIds.put("opt_cooler_native_interstitial_oid", "");
        fbAdUnitIds.put("opt_boost_native_interstitial_oid", "");
        fbAdUnitIds.put("opt_battery_native_interstital_oid", "");
        fbAdUnitIds.put("other_app_opened_interstitial_oid", "");

        fbAdUnitIds.put("present_screen_oid", "");
    }

    /**
     * Consulted instead of the defaults when the attribution campaign is "Tyroo".
     */
    private static final Map<String, String> tyrooAdUnitIds = new HashMap<>();

    static {
        tyrooAdUnitIds.put("cleaner_oid", "");
        tyrooAdUnitIds.put("booster_oid", "");
        tyrooAdUnitIds.put("cooler_oid", "");
        tyrooAdUnitIds.put("applock_oid", "");
        tyrooAdUnitIds.put("applock2_oid", "");
        tyrooAdUnitIds.put("general_oid", "");
        tyrooAdUnitIds.put("auto_boost_id", "");
        tyrooAdUnitIds.put("auto_boost_interstitial_id", "");
        tyrooAdUnitIds.put("uninstall_clean_oid", "");
        tyrooAdUnitIds.put("smart_locker_oid", "");
        tyrooAdUnitIds.put("native_interstitial_open_self_oid", "");
        tyrooAdUnitIds.put("opt_cleaner_native_interstitial_oid", "");
        tyrooAdUnitIds.put("opt_cooler_native_interstitial_oid", "");
        tyrooAdUnitIds.put("opt_boost_native_interstitial_oid", "");
        tyrooAdUnitIds.put("opt_battery_native_interstital_oid", "");
        tyrooAdUnitIds.put("other_app_opened_interstitial_oid", "");

        tyrooAdUnitIds.put("present_screen_oid", "");
    }

    private final static AdManager instance;

    static {
        // Created eagerly during class initialization, so getInstance needs no locking.
        instance = new AdManager();
    }

    private AdManager() {
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Holds both interstitial and native ads keyed by oid; a new successful load for an oid
     * replaces the earlier entry.
     */
    private Map<String, CachedAd> loadedAds = new HashMap<>();
    private Map<String, CachedAd> loadedNativeAds = new HashMap<>();


    /**
     * An empty oid returns without calling the callback at all.
     */
    public void loadNativeAd(String oid, NativeAdCallback callback) {
        if (TextUtils.isEmpty(oid)) {
            return;
        }

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .build();
        loadNativeAdWithOptions(oid, adOptions, callback);
    }


    /**
     * Precedence is naai config, then ad UI config, then campaign table; the naai value wins even
     * when both configs hold the oid. For example, with campaign "FB" and no remote entry,
     * "wifi_oid" is absent from fbAdUnitIds, so the result is null.
     */
    public String getAdUnitId(String oid) {
        JSONObject config = RemoteConfig.getAdUiConfig();
        JSONObject naaiConfig = RemoteConfig.getNaaiConfig();
        String adUnitId = null;
        String type = SystemUtils.getAttributionCampaign();

        // has() is checked first because getString throws for a missing key.
        if (naaiConfig != null && naaiConfig.has(oid)) {
            try {
                adUnitId = naaiConfig.getString(oid);
            } catch (Exception ignore) {
                // Only reached when the stored value cannot be read as a string.
                adUnitId = adUnitIds.get(oid);
            }
        } else if (config != null && config.has(oid)) {
            try {
                adUnitId = config.getString(oid);
            } catch (Exception ignore) {
                adUnitId = adUnitIds.get(oid);
            }
        } else if ("FB".equals(type) || "adw".equals(type)) {
            adUnitId = fbAdUnitIds.get(oid);
        } else if ("Tyroo".equals(type)) {
            adUnitId = tyrooAdUnitIds.get(oid);
        } else {
            adUnitId = adUnitIds.get(oid);
        }

        return adUnitId;
    }


    /**
     * Unlike the native paths there is no empty-oid guard here; the ad is built on the application
     * context so it does not hold an activity.
     */
    public void loadInterstitial(final String oid, final AdCallback callback) {
        final InterstitialAd interstitialAd = new InterstitialAd(KoalaApplication.getInstance());
        interstitialAd.setAdUnitId(getAdUnitId(oid));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Cached before the callback runs, so the callback can call takeAd for this oid
                // right away.
                loadedAds.put(oid, new CachedAd(interstitialAd, SystemClock.elapsedRealtime()));
                if (callback != null)
                    callback.onAdLoaded(oid, ADMOB_AD, interstitialAd);
                // The request event is logged only on a successful load; failures send no
                // analytics event.
                HashMap<String, String> data = buildAnalyticsParams();
                data.put("ad_chennel", "admob");
                AnalyticsManager.logEvent(new AnalyticsEvent.Builder()
                        .setLabel(oid)
                        .setEventName(PRODUCT_ADREQUEST)
                        .setParams(data)
                        .build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure nothing is cached, so isAdReady stays false for a new oid and keeps
                // any earlier entry for a reused one.
                if (callback != null)
                    callback.onAdError(oid, ADMOB_AD, "load interstitial error code:" + errorCode);
                Log.e("load interstitial ad", "errorcode" + errorCode);
            }

            @Override
            public void onAdOpened() {
                if (callback != null)
                    callback.onAdOpened(oid, ADMOB_AD, interstitialAd);
                HashMap<String, String> data = buildAnalyticsParams();
                data.put("ad_chennel", "admob");
                AnalyticsManager.logEvent(new AnalyticsEvent.Builder()
                        .setLabel(oid)
                        .setEventName(PRODUCT_AD_SHOW)
                        .setParams(data)
                        .build());
                Tracker.sendEvent(new Tracker.Event(12));
            }

            @Override
            public void onAdLeftApplication() {
                // A click is counted when the ad sends the user out of the app.
                HashMap<String, String> data = buildAnalyticsParams();
                data.put("ad_chennel", "admob");
                AnalyticsManager.logEvent(new AnalyticsEvent.Builder()
                        .setLabel(oid)
                        .setEventName(PRODUCT_AD_CLICK)
                        .setParams(data)
                        .build());

            }

            @Override
            public void onAdClosed() {
                // Closing only notifies the callback; the cache entry was already removed if the
                // ad was taken.
                if (callback != null)
                    callback.onAdClosed(oid, ADMOB_AD, interstitialAd);
            }


        });
        // The request registers one device to receive test ads.
        interstitialAd.loadAd(new AdRequest.Builder()
                .addTestDevice("AB66CB45088A196E1A7FBF28FFBC1F52")
                .build());
    }

    /**
     * Shared by loadNativeAd and loadNativeInterstitial; only the AdChoices placement differs
     * between them.
     */
    private void loadNativeAdWithOptions(final String oid,
                                         NativeAdOptions adOptions,
                                         final NativeAdCallback callback) {
        if (TextUtils.isEmpty(oid)) {
            return;
        }

        final String adUnitID = getAdUnitId(oid);
        AdLoader.Builder builder = new AdLoader.Builder(KoalaApplication.getInstance(), adUnitID);

        AdLoader adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // Native ads go into the same loadedAds map as interstitials, which is
                        // where takeAd and the native interstitial screen look.
                        loadedAds.put(oid, new CachedAd(unifiedNativeAd, SystemClock.elapsedRealtime()));

                        if (callback != null) {
                            callback.onAdLoaded(oid, ADMOB_AD, unifiedNativeAd);
                        }
                        HashMap<String, String> data = buildAnalyticsParams();
                        data.put("ad_chennel", "admob");
                        AnalyticsManager.logEvent(new AnalyticsEvent.Builder()
                                .setLabel(oid)
                                .setEventName(PRODUCT_ADREQUEST)
                                .setParams(data)
                                .build());
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();

                        if (callback != null) {
                            callback.onAdClicked(oid, ADMOB_AD);
                        }
                        HashMap<String, String> data = buildAnalyticsParams();
                        data.put("ad_chennel", "admob");
                        AnalyticsManager.logEvent(new AnalyticsEvent.Builder()
                                .setLabel(oid)
                                .setEventName(PRODUCT_AD_CLICK)
                                .setParams(data)
                                .build());
                    }

                    @Override
                    public void onAdImpression() {
                        // For native ads the show event and tracker event fire on impression,
                        // whereas interstitials report them on open.
                        super.onAdImpression();

                        // Record the impression
                        if (callback != null) {
                            callback.onAdImpression(oid, ADMOB_AD);
                        }
                        HashMap<String, String> data = buildAnalyticsParams();
                        data.put("ad_chennel", "admob");
                        AnalyticsManager.logEvent(new AnalyticsEvent.Builder()
                                .setLabel(oid)
                                .setEventName(PRODUCT_AD_SHOW)
                                .setParams(data)
                                .build());
                        Tracker.sendEvent(new Tracker.Event(12));
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        if (callback != null) {
                            callback.onAdError(oid, ADMOB_AD, "Native load error" + errorCode);
                        }
                        Log.e("load interstitial ad", "errorcode" + errorCode);
                        super.onAdFailedToLoad(errorCode);
                    }


                })
                .withNativeAdOptions(adOptions).build();
        adLoader.loadAd(new AdRequest.Builder()
                .addTestDevice("AB66CB45088A196E1A7FBF28FFBC1F52")
                .build());

    }

    /**
     * At most one callback per oid; a second loadNativeInterstitial for the same oid replaces the
     * first, and entries leave only through takePendingCallback.
     */
    private Map<String, AdCallback> pendingCallbacks = new HashMap<>();

    /**
     * The callback receives load, click, impression and error events through the wrapper below,
     * while its onAdClosed comes later from the screen's finish via pendingCallbacks.
     */
    public void loadNativeInterstitial(final String oid, final AdCallback callback) {
        if (TextUtils.isEmpty(oid)) {
            return;
        }

        // A null callback is not stored, so the screen later gets null from takePendingCallback
        // and reports no close.
        if (!TextUtils.isEmpty(oid) && callback != null) {
            pendingCallbacks.put(oid, callback);
        }

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                .build();
        // Wraps the AdCallback as a NativeAdCallback so the shared loader can drive it.
        loadNativeAdWithOptions(oid, adOptions, new NativeAdCallback() {
            @Override
            public void onAdLoaded(String oid, int type, Object obj) {
                if (callback != null) callback.onAdLoaded(oid, type, obj);
            }

            @Override
            public void onAdClicked(String oid, int type) {
                if (callback != null) callback.onAdClicked(oid, type);
            }

            @Override
            public void onAdImpression(String oid, int type) {
                if (callback != null) callback.onAdImpression(oid, type);
            }

            @Override
            public void onAdError(String oid, int type, String message) {
                if (callback != null) callback.onAdError(oid, type, message);
                Log.e("load interstitial ad", "errorcode" + type);
            }
        });

    }

    /**
     * Removing the entry makes each callback retrievable once; a second call for the same oid
     * returns null.
     */
    public AdCallback takePendingCallback(String oid) {
        if (TextUtils.isEmpty(oid) || !pendingCallbacks.containsKey(oid)) {
            return null;
        }

        AdCallback callback = pendingCallbacks.get(oid);
        pendingCallbacks.remove(oid);
        return callback;
    }

    /**
     * Does not check isAdReady; the screen finishes itself when no fresh native ad is cached for
     * the oid.
     */
    public void openNativeInterstitial(Context context, String oid) {
        if (context == null || TextUtils.isEmpty(oid)) {
            return;
        }

        Intent intent = new Intent(context, AdmobNativeInterstitialAdActivity.class);
        intent.putExtra(EXTRA_NATIVE_AD_OID, oid);
        // Required by startActivity when the given context is not an activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * True for any non-empty oid.
     */
    public boolean isAdOidValid(Context context, String oid) {
        return !TextUtils.isEmpty(oid);
    }

    /**
     * False when nothing was loaded for the placement or the cached ad is an hour or more old.
     */
    public boolean isAdReady(String placement) {
        CachedAd cachedAd = loadedAds.get(placement);
        return cachedAd != null && cachedAd.isFresh();
    }

    /**
     * One-shot hand-out; a stale entry is left in place and keeps returning null until a new load
     * replaces it.
     */
    public Object takeAd(String placement) {
        if (!isAdReady(placement)) {
            return null;
        } else {
            CachedAd cachedAd = loadedAds.get(placement);
            loadedAds.remove(placement);
            return cachedAd.ad;
        }
    }


    /**
     * Builds a new map on every call so each event can add its own fields without affecting
     * others.
     */
    public HashMap<String, String> buildAnalyticsParams() {
        HashMap<String, String> params = new HashMap<>();
        String mcc = "";
        String mnc = "";

        params.put("MCC", mcc);
        params.put("MNC", mnc);
        params.put("app_version", "1.4.9");
        // String concatenation turns a null campaign into "gp_null"; campaign "FB" gives "gp_FB".
        params.put("channel", "gp_" + SystemUtils.getAttributionCampaign());
        return params;
    }

}
