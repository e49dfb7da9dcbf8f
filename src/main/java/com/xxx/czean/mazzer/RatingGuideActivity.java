/*
 * Plays a hand animation over a guide layout, then finishes itself after two seconds.
 */
package com.xxx.czean.mazzer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class RatingGuideActivity extends Activity {

    private ImageView handImage;

    private ObjectAnimator handAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating_guide);
        bindViews();
        startHandAnimation();
        // The close at 2000 ms comes before the 2500 ms animation ends, so the hand is cancelled
        // partway through its last leg back toward 0.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (handAnimator != null) {
                    handAnimator.cancel();
                }
                finish();
            }
        }, 2000);
    }

    private void bindViews() {
        handImage = findViewById(R.id.hand_guide_IV);
    }

    private void startHandAnimation() {

        // translationY goes from 0 up to -300, down to 200, and back to 0 pixels, slowing as it
        // goes.
        handAnimator = ObjectAnimator.ofFloat(handImage, "translationY", 0, -300f, 200f, 0);
        handAnimator.setDuration(2500);
        handAnimator.setInterpolator(new DecelerateInterpolator());
        handAnimator.start();

    }
}
