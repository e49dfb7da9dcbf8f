/*
 * Dialog that invites the user to turn on app lock, in one of two forms chosen by the
 * "guide_type_key" argument. Type 2 builds a news-style view with a country-specific image. Any
 * other value builds a view of app icons with a count that a background scan fills in. Every
 * button routes through onClick, which logs an analytics event. It then either closes the dialog,
 * also finishing a host that is not MainActivity, or opens an app lock screen.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xinmei.base.utils.HandlerUtils;
import com.xxx.czean.mazzer.MainActivity;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.applock.AppLockHelper;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.bean.AppInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Dialog 提示用户开启App Lock功能
 */

public class GuideDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Country code compared in buildNewsGuideView to pick the Indonesian image.
     */
    private final String indonesianCode = "id", usCode = "us";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state.
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View contentView = null;
        Bundle bundle = getArguments();
        // Without arguments, contentView stays null and the dialog gets no custom view; a missing
        // key defaults to type 1, the icon guide.
        if (bundle != null) {
            int type = bundle.getInt("guide_type_key", 1);
            if (type == 2) {
                AnalyticsUtils.logEvent("CATEGORY_DIALOG:app_lock_guide", "show:news", null);
                contentView = buildNewsGuideView(getActivity(), layoutInflater);
            } else {
                contentView = buildGuideView(getActivity(), layoutInflater);
            }
        }
        builder.setView(contentView);
        return builder.create();
    }

    private View buildGuideView(final Context context, LayoutInflater layoutInflater) {
        View contentView = layoutInflater.inflate(R.layout.app_lock_guide_layout, null);
        ImageView closeBtn = contentView.findViewById(R.id.close_guide);
        final TextView description = contentView.findViewById(R.id.app_lock_guide_des_tv);
        TextView protect = contentView.findViewById(R.id.app_lock_protect_tv);
        final List<ImageView> appIcons = Arrays.asList(
                (ImageView) contentView.findViewById(R.id.app_icon1),
                (ImageView) contentView.findViewById(R.id.app_icon2),
                (ImageView) contentView.findViewById(R.id.app_icon3),
                (ImageView) contentView.findViewById(R.id.app_icon4));
        // A fixed count fills the sentence at once so it is never blank; the background scan later
        // replaces it with the size of the app list.
        description.setText(getResources().getString(R.string.app_guide_description, "35"));
        HandlerUtils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // The list is fetched on a background thread and applied on the main thread, since
                // only the UI thread may change views.
                final List<AppInfo> apps = SystemUtils.getLaunchableApps(context);
                if (apps != null && apps.size() > 0) {
                    HandlerUtils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the update if the dialog was dismissed before the scan
                            // finished.
                            if (isAdded()) {
                                // Icons are set only when there are at least four apps, so each of
                                // the four slots gets one. With 1 to 3 apps the layout's icons
                                // stay, but the count in the sentence still changes, for example
                                // to 3.
                                if (apps.size() >= 4) {
                                    for (int i = 0; i < appIcons.size(); i++) {
                                        AppInfo appInfo = apps.get(i);
                                        appIcons.get(i).setImageDrawable(appInfo.getIcon());
                                    }
                                }
                                String text = getResources().getString(R.string.app_guide_description, String.valueOf(apps.size()));
                                description.setText(text);
                            }
                        }
                    });
                }
            }
        });

        protect.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        return contentView;
    }

    private View buildNewsGuideView(Context context, LayoutInflater layoutInflater) {
        View contentView = layoutInflater.inflate(R.layout.app_lock_guide_news_layout, null);
        ImageView closeBtn = contentView.findViewById(R.id.news_close_guide);
        ImageView newsImage = contentView.findViewById(R.id.news_IV);
        TextView protect = contentView.findViewById(R.id.app_lock_news_protect_tv);
        String countryCode = SystemUtils.getCountryCode(context);
        // "id" picks the Indonesian image; any other code, null included, gets the English one,
        // since equals is called on the constant.
        if (indonesianCode.equals(countryCode)) {
            newsImage.setBackgroundResource(R.drawable.app_lock_in_news);
        } else {
            newsImage.setBackgroundResource(R.drawable.app_lock_english_news);
        }

        closeBtn.setOnClickListener(this);
        protect.setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View view) {
        // Close on the icon guide logs its event and then falls through into default; a click on
        // any id not listed here also lands in default.
        switch (view.getId()) {
            case R.id.close_guide:
                AnalyticsUtils.logEvent("CATEGORY_DIALOG:app_lock_guide", "click:close_guide", null);
            default:
                // Inside MainActivity only the dialog is dismissed; any other host activity is
                // finished as well.
                if (!(getActivity() instanceof MainActivity)) {
                    getActivity().finish();
                }
                // dismissAllowingStateLoss lets the dismiss go through even after the host has
                // saved its state.
                dismissAllowingStateLoss();
                break;
            case R.id.news_close_guide:
                AnalyticsUtils.logEvent("CATEGORY_DIALOG:app_lock_guide", "click:close_news", null);
                if (!(getActivity() instanceof MainActivity)) {
                    getActivity().finish();
                }
                dismissAllowingStateLoss();
                break;
            case R.id.app_lock_protect_tv:
                AnalyticsUtils.logEvent("CATEGORY_DIALOG:app_lock_guide", "click:lock_guide", null);
                // Unlike the news button, this one always opens the manager screen and finishes
                // the host, even MainActivity.
                startActivity(new Intent(getActivity(), AppLockManagerActivity.class));
                getActivity().finish();
                dismissAllowingStateLoss();
                break;
            case R.id.app_lock_news_protect_tv:
                AnalyticsUtils.logEvent("CATEGORY_DIALOG:app_lock_guide", "click:lock_news", null);
                // With no passcode yet, the passcode screen opens first and then the app picker.
                startActivity(new Intent(getActivity(), AppLockHelper.isPasscodeSet(getActivity())
                        ? AppLockManagerActivity.class : AppLockUnlockActivity.class));
                // The host activity is left running.
                dismissAllowingStateLoss();
                break;
        }
    }
}
