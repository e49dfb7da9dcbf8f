/*
 * Dialog fragment offering a choice between centigrade and Fahrenheit. It pre-checks the saved
 * unit and passes the tapped index to the host activity's listener.
 */
package com.xxx.czean.mazzer.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.SystemUtils;

public class TemperatureUnitDialog extends DialogFragment {

    public interface OnUnitSelectedListener {
        void onUnitSelected(int unitType);
    }
    Context context;
    OnUnitSelectedListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.context = context;
            // A host that does not implement OnUnitSelectedListener makes this cast throw. The
            // exception is swallowed, so context is kept but listener stays null.
            listener = (OnUnitSelectedListener) context;
        } catch (Exception e) {
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] units = new String[]{getString(R.string.cpu_temperature_centigrade),
                getString(R.string.cpu_temperature_fahrenheit)};
        // The stored index checks the matching entry of units, where 0 is centigrade and 1 is
        // Fahrenheit.
        int selected = SystemUtils.getIntPref(this.context, 0, "USER_SELECT_TEMPARETURE_UNIT");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cpuCoolerUniteTitle).setSingleChoiceItems(units, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener, a tap neither reports the choice nor dismisses the dialog.
                if (listener != null) {
                    listener.onUnitSelected(which);
                    dismiss();
                }

            }
        });
        return builder.create();
    }
}
