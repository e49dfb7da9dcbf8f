package com.xxx.czean.mazzer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WakeUpReceiver extends BroadcastReceiver {

    public WakeUpReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("recevice","booost");
    }
}
