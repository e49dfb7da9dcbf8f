/*
 * Checks a stored consent flag. When it is set, the activity forwards to MainActivity and
 * finishes. Otherwise it opens the consent screen for a result, stores the flag on RESULT_OK and
 * forwards, and finishes on any other result.
 */
package com.xxx.czean.mazzer;

import android.content.Intent;
import android.os.Bundle;

import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.device.SystemUtils;

/**
 * Launcher. The first start asks for consent (PrivacyPolicyActivity); once agreed, every start
 * goes straight to the home screen. Disagree or back leaves the app.
 */
public class SplashActivity extends ToolbarActivity {

    /**
     * Preference key of the consent flag; package-private so other classes in this package can
     * read it.
     */
    static final String KEY_PRIVACY_AGREED = "privacy_policy_agreed";
    private static final int REQUEST_PRIVACY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SystemUtils.getBooleanPref(getApplicationContext(), false, KEY_PRIVACY_AGREED)) {
            openMain();
        } else if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, PrivacyPolicyActivity.class), REQUEST_PRIVACY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRIVACY) {
            if (resultCode == RESULT_OK) {
                SystemUtils.putBooleanPref(getApplicationContext(), true, KEY_PRIVACY_AGREED);
                openMain();
            } else {
                // Cancel or back on the consent screen both end up here, leaving the flag unset so
                // the next start asks again.
                finish();
            }
        }
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finished so that back from the home screen does not return here.
        finish();
    }
}
