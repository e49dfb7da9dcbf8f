package com.xxx.czean.mazzer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.xxx.czean.mazzer.KoalaApplication;
import com.xxx.czean.mazzer.applock.AppLockManager;
import com.xxx.czean.mazzer.applock.service.AppLockService;
import com.xxx.czean.mazzer.config.ConfigRequestService;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.AutoCleanManager;
import com.xxx.czean.mazzer.service.MobileInfoObserveService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class UserPresentReceiver extends BroadcastReceiver {
    final String morningKey = "TIME_A";
    final String noonKey = "TIME_B";
    final String eveningKey = "TIME_C";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            KoalaApplication.getInstance().lockerEnabled = true;

            final Intent service = new Intent(context, MobileInfoObserveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
            showRandomDialog(context);
            if (SystemUtils.getBooleanPref(context, false, "app_lock_state")) {
                final Intent lockService = new Intent(context, AppLockService.class);
                context.startService(lockService);
            }
            ConfigRequestService.startIfDue(context);
        }
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            KoalaApplication.getInstance().lockerEnabled = false;

            context.stopService(new Intent(context, MobileInfoObserveService.class));
            AppLockManager.getInstance().setUnlockedPackage(null);
            context.stopService(new Intent(context, AppLockService.class));

            ConfigRequestService.startIfDue(context);
        }
    }


    private void showRandomDialog(Context context) {
        if (SystemUtils.isHomeScreenForeground(context) && shouldShowDialogNow(context)) {
            int rand = new Random().nextInt(3);
            if (0 == rand) {
                AnalyticsUtils.logEvent("CATEGORY_DIALOG:Present", "DIALOG_SHOW:clean", null);
                AutoCleanManager.showAutoCleanOverlay(context, 2);
            } else if (1 == rand) {
                AnalyticsUtils.logEvent("CATEGORY_DIALOG:Present", "DIALOG_SHOW:boost", null);
                AutoCleanManager.showBoostGuide(context);
            } else {
                AnalyticsUtils.logEvent("CATEGORY_DIALOG:Present", "DIALOG_SHOW:cool", null);
                AutoCleanManager.showCoolerGuide(context);
            }
        }
    }

    /**
     * Allows the dialog at most once per day in each of the morning, noon and evening windows.
     */
    private boolean shouldShowDialogNow(Context context) {
        boolean result = false;
        try {
            Calendar c = Calendar.getInstance();
            String date = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
            int hour = c.get(Calendar.HOUR_OF_DAY);
            if (hour >= 7 && hour <= 10) {
                String lastShownDate = SystemUtils.getStringPref(context, "", morningKey);
                if (!date.equals(lastShownDate)) {
                    SystemUtils.putStringPref(context, date, morningKey);
                    result = true;
                }
            } else if (hour >= 12 && hour <= 14) {
                String lastShownDate = SystemUtils.getStringPref(context, "", noonKey);
                if (!date.equals(lastShownDate)) {
                    SystemUtils.putStringPref(context, date, noonKey);
                    result = true;
                }
            } else if (hour >= 17) {
                String lastShownDate = SystemUtils.getStringPref(context, "", eveningKey);
                if (!date.equals(lastShownDate)) {
                    SystemUtils.putStringPref(context, date, eveningKey);
                    result = true;
                }
            }
        } catch (Exception ignore) {
        }
        return result;
    }
}
