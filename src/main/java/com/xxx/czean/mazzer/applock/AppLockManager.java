/*
 * Keeps app lock state in one process-wide instance: the set of locked packages, the last package
 * marked unlocked, and a pending callback for a device credential check. isLocked reads the
 * in-memory set once setLockedPackages has run, else the saved preference set. startVerify stores
 * the callback and launches VerifyActivity, which runs the system confirm-credential screen and
 * returns its result through deliverVerifyResult.
 */
package com.xxx.czean.mazzer.applock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.SystemUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the locked packages, the package unlocked since the last screen off, and the check of the
 * user that a passcode reset needs.
 */
public class AppLockManager {

    public interface PasscodeVerifyCallback {
        void onVerifyResult(boolean verified);
    }

    /** Apps that hold private content: listed first in the picker. */
    private static final List<String> PREFERRED_PACKAGES = Arrays.asList(
            "com.whatsapp", "com.facebook.katana", "com.facebook.orca", "com.instagram.android",
            "com.snapchat.android", "com.twitter.android", "org.telegram.messenger", "com.tencent.mm",
            "jp.naver.line.android", "com.viber.voip", "com.skype.raider", "com.imo.android.imoim",
            "com.google.android.gm", "com.google.android.apps.messaging", "com.android.mms",
            "com.google.android.apps.photos", "com.android.gallery3d", "com.android.contacts",
            "com.google.android.contacts", "com.google.android.dialer", "com.android.dialer");

    /**
     * Created lazily in getInstance, which is synchronized so two threads cannot each create an
     * instance.
     */
    private static AppLockManager instance;

    /**
     * Volatile so a value written on one thread is seen by a reader on another without locking.
     */
    private volatile String unlockedPackage;
    /**
     * Null until setLockedPackages runs, and isLocked then falls back to the saved preference. It
     * is always replaced whole and never changed in place, so a reader sees one complete set.
     */
    private volatile Set<String> lockedPackages;
    /**
     * Only one pending check is held; a later startVerify replaces the stored callback.
     */
    private PasscodeVerifyCallback verifyCallback;

    public static synchronized AppLockManager getInstance() {
        if (instance == null) {
            instance = new AppLockManager();
        }
        return instance;
    }

    public boolean isPreferred(String packageName) {
        return PREFERRED_PACKAGES.contains(packageName);
    }

    public void markUnlocked(String packageName) {
        setUnlockedPackage(packageName);
    }

    public void setUnlockedPackage(String packageName) {
        unlockedPackage = packageName;
    }

    public String getUnlockedPackage() {
        return unlockedPackage;
    }

    public void setLockedPackages(Set<String> packages) {
        // The HashSet copy means later changes to the caller's set do not reach isLocked, and the
        // read-only wrapper means no one can change the held set.
        lockedPackages = Collections.unmodifiableSet(new HashSet<>(packages));
    }

    /** The set last handed over by the picker, else the one it saved. */
    public boolean isLocked(Context context, String packageName) {
        // Read once into a local so a concurrent setLockedPackages cannot swap the field between
        // the null check and the lookup.
        Set<String> locked = lockedPackages;
        if (locked == null) {
            // The empty default means a preference that was never saved locks nothing.
            locked = SystemUtils.getStringSetPref(context, Collections.<String>emptySet(), "app_lock_packages");
        }
        return locked.contains(packageName);
    }

    /**
     * Asks the user for the device's own screen-lock credential. Without a secure lock screen the
     * check fails at once.
     */
    public void startVerify(Activity activity, PasscodeVerifyCallback callback) {
        Intent confirm = null;
        // createConfirmDeviceCredentialIntent exists only from API 21, so below that confirm stays
        // null and the check fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            // null when the device has no secure lock screen
            confirm = km.createConfirmDeviceCredentialIntent(activity.getString(R.string.forget_passcode), null);
        }
        if (confirm == null) {
            callback.onVerifyResult(false);
            return;
        }
        // Stored only once an intent exists, so the early failure path leaves no callback behind.
        verifyCallback = callback;
        Intent intent = new Intent(activity, VerifyActivity.class);
        // The confirm intent is carried as EXTRA_INTENT so that VerifyActivity can launch it for a
        // result.
        intent.putExtra(Intent.EXTRA_INTENT, confirm);
        activity.startActivity(intent);
    }

    private void deliverVerifyResult(boolean verified) {
        // Cleared before the call so a result is delivered once; a second result finds null and is
        // dropped.
        PasscodeVerifyCallback callback = verifyCallback;
        verifyCallback = null;
        if (callback != null) {
            callback.onVerifyResult(verified);
        }
    }

    /** Transparent step that runs the system credential screen and reports its result. */
    public static class VerifyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Launched only on first creation: after recreation the credential screen is already
            // running, and its result still arrives in onActivityResult.
            if (savedInstanceState == null) {
                Intent confirm = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
                startActivityForResult(confirm, 1);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // requestCode is not checked, and any result other than RESULT_OK, including a cancel,
            // counts as failed.
            getInstance().deliverVerifyResult(resultCode == RESULT_OK);
            finish();
        }
    }
}
