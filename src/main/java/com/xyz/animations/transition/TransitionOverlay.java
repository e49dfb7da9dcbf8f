/*
 * show starts the activity from any context; onCreate fills the window with one coloured view,
 * fades it to transparent and finishes. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start
 * it. NO_ANIMATION together with overridePendingTransition(0, 0) suppresses the window
 * transitions, so only the fade is seen.
 */
package com.xyz.animations.transition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * A full-screen colour that fades out over what opens beneath it, then closes. A translucent
 * activity, so it needs a translucent theme in the manifest.
 */
public class TransitionOverlay extends Activity {
    private static final String EXTRA_COLOR = "color";

    public static void show(Context context, int color) {
        Intent intent = new Intent(context, TransitionOverlay.class);
        intent.putExtra(EXTRA_COLOR, color);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        // Black when the extra is missing.
        view.setBackgroundColor(getIntent().getIntExtra(EXTRA_COLOR, Color.BLACK));
        setContentView(view);
        // The colour holds for 200 ms, fades over 400 ms, and the activity finishes about 600 ms
        // after creation.
        view.animate().alpha(0f).setStartDelay(200).setDuration(400).withEndAction(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit transition is suppressed.
        overridePendingTransition(0, 0);
    }
}
