/*
 * Lock-screen cool page. It puts the reading from CleanPolicy.getTemperature into a guide
 * sentence, in the unit the user chose. On completion it hides the text and logo, shows the locked
 * app info and stores the completion time.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.CleanPolicy;

public class CoolFragment extends LockPageFragment {


    private TextView descriptionView;


    private ImageView logoView;


    public CoolFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.applock_cool_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        descriptionView = view.findViewById(R.id.temperature_description_TV);
        logoView = view.findViewById(R.id.temperature_logo);
        // Binds the same two ids the base class already bound in super.onViewCreated.
        appIconView = view.findViewById(R.id.locked_app_icon_IV);
        appNameView = view.findViewById(R.id.locked_app_name_TV);
        showTemperature();
    }

    private void showTemperature() {
        float temp = CleanPolicy.getTemperature(getActivity());
        String suffix = null;
        // A stored 0, which is also the default when nothing is saved, means Celsius; any other
        // value means Fahrenheit.
        int celsiusOrFahrenheit = SystemUtils.getIntPref(getActivity(), 0, "USER_SELECT_TEMPARETURE_UNIT");
        if (celsiusOrFahrenheit == 0) {
            // Because the left operand is a String, + appends the two chars as text, so a reading
            // of 36.5 gives "36.5°C".
            suffix = String.valueOf(temp) + '°' + 'C';
        } else {
            suffix = String.valueOf(SystemUtils.celsiusToFahrenheit(temp)) + '°' + 'F';
        }
        descriptionView.setText(getResources().getString(R.string.app_lock_guide_cool, suffix));
    }


    private void hideViews() {
        descriptionView.setVisibility(View.GONE);
        logoView.setVisibility(View.GONE);
    }

    @Override
    protected int getPageId() {
        return 3;
    }

    @Override
    protected void onPageComplete() {
        super.onPageComplete();
        hideViews();
        loadLockedAppInfo();
        // Stores epoch milliseconds under "app_lock_cooled_time".
        SystemUtils.putLongPref(getContext(), System.currentTimeMillis(), "app_lock_cooled_time");
    }
}
