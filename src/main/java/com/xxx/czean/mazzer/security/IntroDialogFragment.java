package com.xxx.czean.mazzer.security;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.AllowingStateLossDialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.IntentUtils;

/**
 * Intro dialog fragment
 */
public class IntroDialogFragment extends AllowingStateLossDialogFragment implements View.OnClickListener {

    public static IntroDialogFragment newInstance(String packageName) {
        final IntroDialogFragment fragment = new IntroDialogFragment();
        final Bundle args = new Bundle();
        args.putString("package_name", packageName);
        fragment.setArguments(args);
        return fragment;
    }

    private String packageName;
    private YoYo.YoYoString bounceAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null && args.containsKey("package_name")) {
            packageName = args.getString("package_name");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.layout_security_introduction, null);
        final View closeIV = view.findViewById(R.id.closeIV);
        final TextView contentTV = view.findViewById(R.id.introTV);
        contentTV.setText(Html.fromHtml(getString(R.string.security_intro, getString(R.string.security_app_name))));
        final View actionView = view.findViewById(R.id.actionIV);
        bounceAnimation = YoYo.with(Techniques.Bounce).delay(500).duration(1000).repeat(YoYo.INFINITE).playOn(actionView);
        closeIV.setOnClickListener(this);
        view.setOnClickListener(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeIV) {
            // do nothing
        } else if (!TextUtils.isEmpty(packageName)) {
            final String link = getString(R.string.security_link, packageName);
            if (IntentUtils.openLink(getContext(), link)) {
                // link opened
            } else {
                // fallback
                IntentUtils.openApp(getContext(), packageName);
            }
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        if (bounceAnimation != null) {
            bounceAnimation.stop(false);
        }
        super.onDestroy();
    }
}
