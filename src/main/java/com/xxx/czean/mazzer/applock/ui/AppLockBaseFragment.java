/*
 * Shared base for the lock-screen pages. onCreate reads the locked app's package name from the
 * fragment arguments, and onViewCreated binds the icon and name views. Subclasses can then show
 * that app's icon and label with loadLockedAppInfo or hide them with hideLockedAppInfo. Both
 * methods touch the views bound in onViewCreated, so a subclass must call super.onViewCreated
 * before using either one.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxx.czean.mazzer.R;

public abstract class AppLockBaseFragment extends Fragment {

    protected ImageView appIconView;

    protected TextView appNameView;

    protected String lockedPackageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here; a fragment created without them fails on this line.
        lockedPackageName = getArguments().getString("lock_app_package_name");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appIconView = view.findViewById(R.id.locked_app_icon_IV);
        appNameView = view.findViewById(R.id.locked_app_name_TV);
    }

    protected void loadLockedAppInfo() {
        appNameView.setVisibility(View.VISIBLE);
        appIconView.setVisibility(View.VISIBLE);
        PackageManager pm = getActivity().getPackageManager();
        ApplicationInfo ai = null;
        try {
            // If the package is missing, the exception is swallowed and ai stays null, so the
            // views are made visible with whatever the layout already holds.
            ai = pm.getApplicationInfo(lockedPackageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        if (ai != null) {
            Drawable appIcon = pm.getApplicationIcon(ai);
            String label = pm.getApplicationLabel(ai).toString();
            appIconView.setImageDrawable(appIcon);
            appNameView.setText(label);
        }
    }

    protected void hideLockedAppInfo() {
        appNameView.setVisibility(View.GONE);
        appIconView.setVisibility(View.GONE);
    }
}
