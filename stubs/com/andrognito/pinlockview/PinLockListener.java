// Stand-in for pinlockview's PinLockListener.
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The PIN is complete. */
    void onComplete(String pin);

    /** The PIN became empty. */
    void onEmpty();

    /** The PIN changed: its length and the PIN so far. */
    void onPinChange(int pinLength, String intermediatePin);
}
