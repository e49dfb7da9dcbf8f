/*
 * Collects a new passcode from either a PinLockView or a PatternLockView, with only one shown at a
 * time. Both listeners turn an entry into a string and pass it to onEntry, which stores the first
 * entry, compares the second, and on a match saves it through AppLockSettings as type "pin" or
 * "pattern". Each listener then resets its view by the result: cleared for the next entry, shaken
 * or shown as wrong on a mismatch, and left as it is on a match because the activity finishes.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.applock.AppLockSettings;
import com.xxx.czean.mazzer.base.ToolbarActivity;

import java.util.List;

/**
 * Sets the app lock passcode: a PIN or a pattern, entered twice. A mismatch starts over; a match is
 * saved and the app picker opens.
 */
public class AppLockUnlockActivity extends ToolbarActivity {
    private PinLockView pinLockView;
    private IndicatorDots indicatorDots;
    private PatternLockView patternLockView;
    private TextView hintView;
    private TextView switchView;

    /**
     * True while the pattern view is shown; it decides the saved type and the hint texts.
     */
    private boolean patternMode;
    /**
     * Null while the first entry is awaited, and the first entry while the confirmation is
     * awaited.
     */
    private String firstEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_passcode);
        setTitle(R.string.app_lock_passcode_title);
        hintView = findViewById(R.id.passcode_hint_TV);
        switchView = findViewById(R.id.passcode_switch_TV);
        pinLockView = findViewById(R.id.pin_lock_view);
        indicatorDots = findViewById(R.id.indicator_dots);
        patternLockView = findViewById(R.id.pattern_lock_view);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(pinListener);
        patternLockView.addPatternLockListener(patternListener);
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching modes discards a half-finished entry, because showMode clears
                // firstEntry.
                showMode(!patternMode);
            }
        });
        // The screen always opens in PIN mode.
        showMode(false);
    }

    private void showMode(boolean pattern) {
        patternMode = pattern;
        // Cleared so a first entry in one mode is never compared with an entry from the other.
        firstEntry = null;
        // Both views are reset whichever is shown, so switching back finds an empty view.
        pinLockView.resetPinLockView();
        patternLockView.clearPattern();
        pinLockView.setVisibility(pattern ? View.GONE : View.VISIBLE);
        indicatorDots.setVisibility(pattern ? View.GONE : View.VISIBLE);
        patternLockView.setVisibility(pattern ? View.VISIBLE : View.GONE);
        switchView.setText(pattern ? R.string.app_lock_use_pin : R.string.app_lock_use_pattern);
        hintView.setText(pattern ? R.string.app_lock_set_pattern : R.string.app_lock_set_pin);
    }

    /**
     * Results of onEntry that tell each listener how to reset its view.
     */
    private static final int FIRST = 0, MATCHED = 1, MISMATCH = 2;

    private int onEntry(String entry) {
        if (firstEntry == null) {
            firstEntry = entry;
            hintView.setText(patternMode ? R.string.app_lock_confirm_pattern : R.string.app_lock_confirm_pin);
            return FIRST;
        }
        // Example: a first PIN "1234" and then "1234" saves it and opens the picker, while "1243"
        // instead returns to awaiting a fresh first entry.
        if (firstEntry.equals(entry)) {
            // A pattern is saved as the string PatternLockUtils builds from it, and savePassword
            // hashes whichever string arrives.
            AppLockSettings.savePassword(getApplicationContext(), patternMode ? "pattern" : "pin", entry);
            // The finish removes this screen, so Back from the picker does not return to passcode
            // setup.
            startActivity(new Intent(this, AppLockManagerActivity.class));
            finish();
            return MATCHED;
        }
        // A mismatch drops the first entry too, so the user starts again from the first entry.
        firstEntry = null;
        hintView.setText(R.string.app_lock_passcode_mismatch);
        return MISMATCH;
    }

    private PinLockListener pinListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            int result = onEntry(pin);
            // Reset on FIRST and on MISMATCH so the dots are empty for the next entry; a match
            // leaves them because the activity is closing.
            if (result != MATCHED) {
                pinLockView.resetPinLockView();
            }
            if (result == MISMATCH) {
                // The 500 ms shake on the dots is the only mismatch cue besides the hint text.
                YoYo.with(Techniques.Shake).duration(500).playOn(indicatorDots);
            }
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
        }

        @Override
        public void onEmpty() {
        }
    };

    private PatternLockViewListener patternListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> dots) {
            int result = onEntry(PatternLockUtils.patternToString(patternLockView, dots));
            // After the first pattern the drawing clears at once, ready for the confirmation.
            if (result == FIRST) {
                patternLockView.clearPattern();
            } else if (result == MISMATCH) {
                // A mismatch leaves the drawn pattern in the wrong state, and the delayed task
                // clears it after 500 ms.
                patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                // Removing a queued reset first means two quick mismatches leave only one pending
                // clear.
                patternLockView.removeCallbacks(patternResetTask);
                patternLockView.postDelayed(patternResetTask, 500);
            }
        }

        @Override
        public void onCleared() {
        }
    };

    private final Runnable patternResetTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the pattern view's handler 500 ms after a mismatch.
            patternLockView.clearPattern();
        }
    };
}
