/*
 * Dialog asking for usage access. Its permit button opens the system usage access settings with a
 * guide overlay. The dialog closes itself on resume once the permission is granted. A back press
 * cancels it and notifies a host that implements PermissionGuideListener.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.AllowingStateLossDialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.xxx.czean.mazzer.R;
import com.xyz.permission.guide.PermissionChecker;
import com.xyz.permission.guide.PermissionGuideOverlay;

/**
 * Dialog -- 申请权限
 */

public class PermissionGuideDialogFragment extends AllowingStateLossDialogFragment {

    public interface PermissionGuideListener {
        void onGuideDismissed();
    }

    private PermissionGuideListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PermissionGuideListener) {
            this.listener = (PermissionGuideListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.last_step_title).setMessage(getString(R.string.last_step_message, getString(R.string.app_name)));

        // The button is created here with no listener and wired in onShow, so a click does not
        // auto-dismiss the dialog and the user can try again after returning from settings.
        builder.setPositiveButton(R.string.permit, null);

        AlertDialog dialog = builder.create();
        // Only back can cancel the dialog; an outside touch is ignored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PermissionGuideOverlay.openUsageAccessSettings(getContext(), getString(R.string.usage_permission_guide, getString(R.string.app_name)));
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning from settings with access granted closes the
        // dialog; without the grant, the dialog stays open.
        boolean granted = PermissionChecker.isGranted(getContext());
        if (granted) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs only on cancel, not when the dialog is dismissed after the grant.
        if (listener != null) {
            listener.onGuideDismissed();
        }
    }
}
