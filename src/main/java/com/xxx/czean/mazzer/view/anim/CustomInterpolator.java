package com.xxx.czean.mazzer.view.anim;

import android.animation.TimeInterpolator;

// Rises from 0 to 1 over the first third of the input, then falls back to 0 along a squared sine curve.
public class CustomInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float input) {
        float time = input * 6;
        float sum = 1 - (1.0f - 0.33333334f);
        if (time >= 0 && time < sum * 6) {
            return (float) (0.5f + 0.5 * Math.sin((time - 0.33333334f * 6 / 2f - 0) * (Math.PI / (0.33333334f * 6))));
        } else if (time >= ((1 - (1.0f - 0.33333334f)) * 6) && time < (6)) {
            // Phase 8 and period 4 put the peak at time 2 and the trough at 6, so this half starts
            // at 1, where the first half ends.
            return (float) Math.pow(0.5f + 0.5 * Math.sin((time - (3f - 0.33333334f) * 6 / 2f - 0) * (Math.PI / ((1.0f - 0.33333334f) * 6))), 2);
        } else {
            return 0;
        }
    }
}
