/*
 * Shows the request text inside AppUsagePermissionInstructionActivity, worded by the launch_way
 * argument. On the allow click it tells the host, which finishes with RESULT_OK, then opens
 * usage-access settings with the guide overlay. onAttach must find the callback before any click.
 */
package com.xyz.permission.guide.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xxx.czean.mazzer.R;
import com.xyz.permission.guide.PermissionGuideOverlay;

public class PermissionRequestFragment extends Fragment implements View.OnClickListener {

  private TextView descriptionText;
  /**
   * onClick calls this without a check, so the host activity must implement
   * PermissionRequestCallback.
   */
  private PermissionRequestCallback callback;
  private TextView allowButton;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof PermissionRequestCallback) {
      callback = (PermissionRequestCallback) context;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_usage_perimission_request_layout, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    descriptionText = view.findViewById(R.id.permission_require_des_TV);
    allowButton = view.findViewById(R.id.permission_require_allow_TV);
    setupViews();
  }

  /**
   * init views
   */
  private void setupViews() {
    // Requires the arguments Bundle set by initFragment; the string inside may be null.
    String launchWay = getArguments().getString(AppUsagePermissionInstructionActivity.launchWayKey);
    String appName = getResources().getString(com.xyz.clean.R.string.app_name);

    // A null or empty value, or "outside", selects the general description; "inside" or any other
    // value selects the lock text.
    if (TextUtils.isEmpty(launchWay)
        || AppUsagePermissionInstructionActivity.outsideValue.equals(launchWay)) {
      descriptionText.setText(getResources().getString(R.string.request_permission_des, appName));
    } else {
      descriptionText.setText(getResources().getString(R.string.request_permission_for_lock, appName));
    }
    allowButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // The callback runs first and finishes the activity; getContext still returns that activity
    // here. The guide string is built the same way as in PermissionGuideActivity.
    callback.onAllowClicked();
    PermissionGuideOverlay.openUsageAccessSettings(getContext(), getString(R.string.usage_permission_guide, getString(com.xyz.clean.R.string.app_name)));
  }

  /**
   * activity that attached to PermissionRequestFragment must implements this interface.
   */
  public interface PermissionRequestCallback {

    /**
     * called when the allow button is clicked.
     */
    void onAllowClicked();
  }
}
