/*
 * Stores and checks the app lock passcode in preferences through SystemUtils, under one key for
 * the type and one for the hash. savePassword writes both, and checkPassword compares a fresh hash
 * of the entry with the stored one. returnToHome sends the user to the launcher.
 */
package com.xxx.czean.mazzer.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xxx.czean.mazzer.device.SystemUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app lock passcode: its type ("pin" or "pattern") and a SHA-256 hash of the entry, never the
 * entry itself.
 */
public class AppLockSettings {
    private static final String KEY_TYPE = "app_lock_type";
    private static final String KEY_HASH = "app_lock_passcode_hash";

    public static String getLockType(Context context) {
        return SystemUtils.getStringPref(context, null, KEY_TYPE);
    }

    static String getPasscodeHash(Context context) {
        return SystemUtils.getStringPref(context, null, KEY_HASH);
    }

    public static void savePassword(Context context, String type, String value) {
        // The hash is written before the type. A first save stopped after the hash still leaves
        // isPasscodeSet false, because the type is missing.
        SystemUtils.putStringPref(context, hash(value), KEY_HASH);
        SystemUtils.putStringPref(context, type, KEY_TYPE);
    }

    public static boolean checkPassword(Context context, String type, String value) {
        String lockType = getLockType(context);
        String stored = getPasscodeHash(context);
        // The stored type must begin with the given one, so "pin" matches a stored "pin" but not
        // "pattern". An empty value fails before hashing, and a null stored hash never equals the
        // hex string.
        return lockType != null && lockType.startsWith(type) && !TextUtils.isEmpty(value)
                && hash(value).equals(stored);
    }

    /** Leaves the lock screen for the launcher; the locked app stays behind it. */
    public static void returnToHome(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the home intent start a launcher task apart from this activity's task.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
        activity.finish();
    }

    private static String hash(String value) {
        try {
            // SHA-256 over the UTF-8 bytes always yields 32 bytes, whatever the length of the
            // entry.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as ff rather than a
                // sign-extended value. Each byte gives exactly two hex digits, 64 characters in
                // all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
