/*
 * Dialog shown when the passcode is forgotten. Confirming starts verification through
 * AppLockManager and forwards its result; cancelling reports false. Results reach the host
 * activity only if it implements PasscodeResultListener.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.applock.AppLockManager;

/**
 * 忘记密码后的提示Dialog
 */

public class ForgetPasscodeDialogFragment extends DialogFragment {

    public interface PasscodeResultListener {
        void onPasscodeResult(boolean pass);
    }

    private PasscodeResultListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener null, and every result is
        // then dropped.
        if (context instanceof PasscodeResultListener) {
            this.listener = (PasscodeResultListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.forget_passcode);
        builder.setMessage(R.string.forget_passcode_message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result reaches the listener only through this callback, not at the moment
                // the button is clicked.
                AppLockManager.getInstance().startVerify(getActivity(), new AppLockManager.PasscodeVerifyCallback() {
                    @Override
                    public void onVerifyResult(boolean verified) {
                        if (listener != null) {
                            listener.onPasscodeResult(verified);
                        }
                    }
                });
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the two buttons report a result; closing with back or an outside touch
                // calls no listener, since onCancel is not overridden.
                if (listener != null) {
                    listener.onPasscodeResult(false);
                }
            }
        });
        return builder.create();
    }
}
