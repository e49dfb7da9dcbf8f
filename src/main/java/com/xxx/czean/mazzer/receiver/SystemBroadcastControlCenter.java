package com.xxx.czean.mazzer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemBroadcastControlCenter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
