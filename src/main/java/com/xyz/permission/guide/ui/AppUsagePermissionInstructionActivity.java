package com.xyz.permission.guide.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;

import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xyz.permission.guide.PermissionChecker;

public class AppUsagePermissionInstructionActivity extends ToolbarActivity implements
    PermissionRequestFragment.PermissionRequestCallback {

  /**
   * These are the extra key and its two known values. A missing or other value logs no analytics
   * event.
   */
  public static String launchWayKey = "launch_way";
  public static String outsideValue = "outside";
  public static String insideValue = "inside";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_usage_permission_layout);

    // A recreated activity keeps its restored fragment and has logged its show already.
    if (savedInstanceState == null) {
      initFragment();
    }
  }

  /**
   * init PermissionRequestFragment and addFragment
   */
  private void initFragment() {
    PermissionRequestFragment permissionRequestFragment = new PermissionRequestFragment();
    Bundle bundle = new Bundle();
    String launchWay = getIntent().getStringExtra(launchWayKey);
    bundle.putString(launchWayKey, launchWay);
    permissionRequestFragment.setArguments(bundle);
    addFragment(R.id.permission_require_container, permissionRequestFragment);

    // Show analytics
    if (outsideValue.equals(launchWay)) {
      AnalyticsUtils.logEvent("CATEGORY_PERMISSION_GUIDE", "show_from_outside", null);
    } else if (insideValue.equals(launchWay)) {
      AnalyticsUtils.logEvent("CATEGORY_PERMISSION_GUIDE", "show_from_inside", null);
    }
  }

  /**
   * add fragment into container view that has a id as containerViewId
   *
   * @param containerViewId container view id
   * @param fragment fragment to add
   */
  private void addFragment(int containerViewId, Fragment fragment) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.add(containerViewId, fragment);
    transaction.commit();
  }

  /**
   * The fragment calls this when allow is clicked. It returns RESULT_OK to the caller of start and
   * closes this activity.
   */
  @Override
  public void onAllowClicked() {
    setResult(RESULT_OK);
    finish();
  }

  /**
   * show the activity which guide user to grant permission
   *
   * @param context show FROM context
   * @param launchWayValue launchWayValue
   */
  public static void start(Activity context, String launchWayValue, int reqCode) {
    // When the permission is already granted, nothing starts, so the caller gets no result for
    // reqCode.
    if (PermissionChecker.isGranted(context)) {
      return;
    }

    // Outside launches are limited to one per 24 hours (DAY_IN_MILLIS) since the stored time. With the default of 0, the first outside launch always passes. Inside launches
    // are never limited.
    if (outsideValue.equals(launchWayValue)) {
      long lastShowTimeStamp = SystemUtils.getLongPref(context, 0, "usage_permission_guide");
      if (System.currentTimeMillis() - lastShowTimeStamp
          < DateUtils.DAY_IN_MILLIS) {
        return;
      }
    }
    Intent intent = new Intent(context, AppUsagePermissionInstructionActivity.class);
    intent.putExtra(launchWayKey, launchWayValue);
    context.startActivityForResult(intent, reqCode);
    // The time is stored for every launch way, so an inside launch also holds off the next outside
    // one for a day.
    SystemUtils.putLongPref(context, System.currentTimeMillis(), "usage_permission_guide");
  }
}
