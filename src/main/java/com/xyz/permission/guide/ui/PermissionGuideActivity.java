/*
 * Full-screen fallback that shows the overlay's layout as an activity, filling the guide text with
 * the app name and making it visible once the Lottie animation starts.
 */
package com.xyz.permission.guide.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.base.ToolbarActivity;

public class PermissionGuideActivity extends ToolbarActivity {

    private LottieAnimationView animationView;

    private TextView guideText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_guide);
        animationView = findViewById(R.id.usageIV);
        guideText = findViewById(R.id.guideTV);
        guideText.setText(getString(R.string.usage_permission_guide, getString(com.xyz.clean.R.string.app_name)));
        animationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                guideText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Its public single-View signature is the form an android:onClick handler must have.
     */
    public void onClose(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy, so no later animator callback runs against this
        // destroyed activity.
        animationView.cancelAnimation();
        super.onDestroy();
    }
}
