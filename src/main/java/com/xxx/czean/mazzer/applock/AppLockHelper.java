/*
 * Reports a passcode as set only when both the stored lock type and the stored passcode hash are
 * non-empty.
 */
package com.xxx.czean.mazzer.applock;

import android.content.Context;
import android.text.TextUtils;

public class AppLockHelper {

    public static boolean isPasscodeSet(Context context) {
        return !TextUtils.isEmpty(AppLockSettings.getLockType(context))
                && !TextUtils.isEmpty(AppLockSettings.getPasscodeHash(context));
    }
}
