// Stand-in for pinlockview's PinLockView: a working keypad for a 4-digit PIN.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

// Digit buttons have tags "0".."9", the delete button the tag "delete".
public class PinLockView extends LinearLayout {
    /**
     * The PIN length is fixed at 4 here, while the library lets callers set it.
     */
    private static final int PIN_LENGTH = 4;

    private final StringBuilder pin = new StringBuilder();
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", null, "0", "\u232B"};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            View key = new View(context);
            if (keys[i] != null) {
                Button button = new Button(context);
                button.setText(keys[i]);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                final String digit = i == keys.length - 1 ? null : keys[i];
                button.setTag(digit == null ? "delete" : digit);
                button.setOnClickListener(v -> {
                    if (digit == null) deleteDigit();
                    else addDigit(digit);
                });
                key = button;
            }
            // The blank key gets no height of its own: a plain View would fill all it is offered.
            row.addView(key, new LayoutParams(0, keys[i] == null ? 0 : LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        dots.setPinLength(PIN_LENGTH);
        dots.setFilled(pin.length());
    }

    public void resetPinLockView() {
        pin.setLength(0);
        if (indicatorDots != null) indicatorDots.setFilled(0);
    }

    private void addDigit(String digit) {
        if (pin.length() >= PIN_LENGTH) return;
        pin.append(digit);
        if (indicatorDots != null) indicatorDots.setFilled(pin.length());
        if (listener == null) return;
        if (pin.length() == PIN_LENGTH) listener.onComplete(pin.toString());
        else listener.onPinChange(pin.length(), pin.toString());
    }

    private void deleteDigit() {
        if (pin.length() == 0) return;
        pin.setLength(pin.length() - 1);
        if (indicatorDots != null) indicatorDots.setFilled(pin.length());
        if (listener == null) return;
        if (pin.length() == 0) listener.onEmpty();
        else listener.onPinChange(pin.length(), pin.toString());
    }
}
