/*
 * newInstance packs the policy, the four flags and the ad oid into the arguments, which survive
 * fragment recreation. onCreateView adds one card for each set flag in the fixed order usage,
 * clean, boost, cool, then appends the native ad. Each card and its button carry the card id as a
 * tag, and onClick dispatches on that tag. The usage card opens the permission instructions and
 * keeps this screen; the other cards start their activity and finish the host. onResume hides the
 * usage card once access is granted.
 */
package com.xxx.czean.mazzer.result;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.xxx.czean.mazzer.BoostActivity;
import com.xxx.czean.mazzer.CleanerActivity;
import com.xxx.czean.mazzer.CoolerActivity;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xxx.czean.mazzer.manager.AdManager;
import com.xyz.permission.guide.PermissionChecker;
import com.xyz.permission.guide.ui.AppUsagePermissionInstructionActivity;

/**
 * The "what next" cards under a result: usage access, clean, boost and cool, each only when its
 * flag is set, and the native ad of the oid when AdManager has one ready.
 */
public class ResultFlowFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys; newInstance and the readers must use the same strings.
     */
    private static final String ARG_POLICY = "policy";
    private static final String ARG_NOT_GRANTED = "not_granted";
    private static final String ARG_NOT_CLEANED = "not_cleaned";
    private static final String ARG_NOT_BOOSTED = "not_boosted";
    private static final String ARG_NOT_COOLED = "not_cooled";
    private static final String ARG_OID = "oid";

    /**
     * Set only when the usage card was added; otherwise null, and onResume skips the check.
     */
    private View usageCard;

    public static ResultFlowFragment newInstance(int policy, boolean notGranted, boolean notCleaned,
                                                 boolean notBoosted, boolean notCooled, String oid) {
        Bundle args = new Bundle();
        args.putInt(ARG_POLICY, policy);
        args.putBoolean(ARG_NOT_GRANTED, notGranted);
        args.putBoolean(ARG_NOT_CLEANED, notCleaned);
        args.putBoolean(ARG_NOT_BOOSTED, notBoosted);
        args.putBoolean(ARG_NOT_COOLED, notCooled);
        args.putString(ARG_OID, oid);
        ResultFlowFragment fragment = new ResultFlowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the container adds it.
        ViewGroup cards = (ViewGroup) inflater.inflate(R.layout.fragment_result_flow, container, false);
        // Written by newInstance; a flag that is absent reads as false, and that card is then left
        // out.
        Bundle args = getArguments();
        if (args.getBoolean(ARG_NOT_GRANTED)) {
            usageCard = addCard(inflater, cards, R.id.flowUsageCard, R.drawable.screens_ic_usage,
                    R.string.screens_flow_usage_title, R.string.screens_flow_usage_desc, R.string.permit);
        }
        if (args.getBoolean(ARG_NOT_CLEANED)) {
            addCard(inflater, cards, R.id.flowCleanCard, R.drawable.guide_clean2,
                    R.string.notification_clean_title, R.string.screens_flow_clean_desc, R.string.clean_now);
        }
        if (args.getBoolean(ARG_NOT_BOOSTED)) {
            addCard(inflater, cards, R.id.flowBoostCard, R.drawable.guide_boost2,
                    R.string.boost, R.string.screens_flow_boost_desc, R.string.boost_now);
        }
        if (args.getBoolean(ARG_NOT_COOLED)) {
            addCard(inflater, cards, R.id.flowCoolCard, R.drawable.guide_cooler2,
                    R.string.cooler, R.string.screens_flow_cool_desc, R.string.cool_down);
        }
        // Checked only when the view is created; an ad that becomes ready later is not added.
        String oid = args.getString(ARG_OID);
        if (AdManager.getInstance().isAdReady(oid)) {
            Object ad = AdManager.getInstance().takeAd(oid);
            // Anything other than a UnifiedNativeAd is taken but not shown.
            if (ad instanceof UnifiedNativeAd) {
                cards.addView(inflateAd(inflater, cards, (UnifiedNativeAd) ad));
            }
        }
        return cards;
    }

    /**
     * id serves both as the view id and as the boxed Integer tag that onClick reads; the card and
     * its button share one handler.
     */
    private View addCard(LayoutInflater inflater, ViewGroup cards, int id, int icon, int title, int desc, int action) {
        View card = inflater.inflate(R.layout.item_result_flow_card, cards, false);
        card.setId(id);
        ((ImageView) card.findViewById(R.id.flowCardIV)).setImageResource(icon);
        ((TextView) card.findViewById(R.id.flowCardTitleTV)).setText(title);
        ((TextView) card.findViewById(R.id.flowCardDescTV)).setText(desc);
        TextView button = card.findViewById(R.id.flowCardBtn);
        button.setText(action);
        // Both the button and the card get the tag, since either can be the clicked view.
        button.setTag(id);
        button.setOnClickListener(this);
        card.setTag(id);
        card.setOnClickListener(this);
        cards.addView(card);
        return card;
    }

    private View inflateAd(LayoutInflater inflater, ViewGroup cards, UnifiedNativeAd ad) {
        UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.ad_app_install, cards, false);
        // Asset views are registered with the ad view before filling, so the SDK can track clicks
        // on them; setNativeAd fills the media view.
        adView.setMediaView(adView.findViewById(R.id.contentIV));
        adView.setHeadlineView(adView.findViewById(R.id.titleTV));
        adView.setBodyView(adView.findViewById(R.id.bodyTV));
        adView.setCallToActionView(adView.findViewById(R.id.callToActionBtn));
        adView.setIconView(adView.findViewById(R.id.iconIV));
        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());
        // The icon is optional; without one, the icon view stays empty.
        if (ad.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
        }
        // Comes after the assets are registered and filled.
        adView.setNativeAd(ad);
        return adView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the usage-access settings with access granted: the card has done its job.
        if (usageCard != null && PermissionChecker.isGranted(getContext())) {
            usageCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every clickable view here got an Integer tag in addCard, so the cast holds.
        int id = (Integer) v.getTag();
        // For example, policy 2 gives the label "policy_2".
        String label = "policy_" + getArguments().getInt(ARG_POLICY);
        if (id == R.id.flowUsageCard) {
            AnalyticsUtils.logEvent("CATEGORY_RESULT_FLOW", "click_usage", label);
            // Returns without finishing, so onResume can hide the card when the user comes back.
            AppUsagePermissionInstructionActivity.start(getActivity(), AppUsagePermissionInstructionActivity.insideValue, 0);
            return;
        }
        Class<?> target;
        if (id == R.id.flowCleanCard) {
            AnalyticsUtils.logEvent("CATEGORY_RESULT_FLOW", "click_clean", label);
            target = CleanerActivity.class;
        } else if (id == R.id.flowBoostCard) {
            AnalyticsUtils.logEvent("CATEGORY_RESULT_FLOW", "click_boost", label);
            target = BoostActivity.class;
        } else {
            AnalyticsUtils.logEvent("CATEGORY_RESULT_FLOW", "click_cool", label);
            target = CoolerActivity.class;
        }
        startActivity(new Intent(getActivity(), target));
        // The host is finished so the result screen does not stay under the new task screen.
        getActivity().finish();
    }
}
