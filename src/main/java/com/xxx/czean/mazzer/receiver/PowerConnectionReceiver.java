package com.xxx.czean.mazzer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.CleanPolicy;

import java.util.Random;

public class PowerConnectionReceiver extends BroadcastReceiver {
    private final String displayDisconnectedKey = "display_disconnected_key";

    public PowerConnectionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_POWER_CONNECTED.equalsIgnoreCase(intent.getAction())) {
            if (CleanPolicy.isFeatureEnabled(context)) {
                if (!SystemUtils.getBooleanPref(context, false, "locker_power_guided")) {
                    SystemUtils.putBooleanPref(context, true, "locker_power_guided");
                }
            }
            performRandomAction(context);
            SystemUtils.putBooleanPref(context, true, "power_connected_key");
        }
    }

    private void performRandomAction(Context context) {
        Random r = new Random();
        int rand = r.nextInt(8);
        if (rand < 4) {
            SystemUtils.showCoolerNotification(context);
        } else if (rand >= 4 && rand < 6) {
            SystemUtils.showCleanerNotification(context);
        } else {
            SystemUtils.showBoostNotification(context);
        }

    }
}
