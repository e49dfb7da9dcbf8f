/*
 * Starts the usage-access instruction screen for a result. When it comes back with RESULT_OK, a
 * flag is set that the next onResume consumes to log whether access was granted outside the app.
 * Android delivers onActivityResult before onResume on return, so the flag is already set for that
 * same resume.
 */
package com.xxx.czean.mazzer;

import android.content.Intent;

import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xyz.permission.guide.PermissionChecker;
import com.xyz.permission.guide.ui.AppUsagePermissionInstructionActivity;

/**
 * Opens the app usage permission guide. After the guide returns RESULT_OK, the next resume checks
 * once whether the permission is now granted.
 */
public abstract class BasePermissionGuideActivity extends ToolbarActivity {

    /**
     * True only between a RESULT_OK from the guide and the next onResume.
     */
    private boolean waitingForGuide;

    protected void requestPermissionGuide() {
        // Request code 1008 is what onActivityResult matches to recognise this guide's result.
        AppUsagePermissionInstructionActivity.start(this, AppUsagePermissionInstructionActivity.outsideValue, 1008);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (waitingForGuide) {
            // Cleared before the check, so the event is logged at most once per guide result.
            waitingForGuide = false;
            if (PermissionChecker.isGranted(getApplicationContext())) {
                AnalyticsUtils.logEvent("CATEGORY_PERMISSION_GUIDE", "granted_from_outside", null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1008 must match the request code passed in requestPermissionGuide.
        if (requestCode == 1008) {
            if (resultCode == RESULT_OK) {
                waitingForGuide = true;
            }
        }
    }
}
