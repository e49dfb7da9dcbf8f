// Stand-in for pinlockview's PinLockListener (callers' short names).
package com.andrognito.pinlockview;

// a(String) the PIN is complete, a(int, String) the PIN changed (length, PIN so far), a() the PIN
// became empty.
public interface d {
    void a(String pin);

    void a(int pinLength, String intermediatePin);

    void a();
}
