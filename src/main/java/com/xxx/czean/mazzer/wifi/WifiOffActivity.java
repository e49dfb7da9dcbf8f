/*
 * Waits for Wi-Fi to connect, then hands over to the scan result screen. The button asks WifiUtils
 * to turn Wi-Fi on. A receiver, registered in onCreate and unregistered in onDestroy, watches
 * supplicant state changes, and onResume also checks the connection directly. Either path starts
 * WifiScanResultActivity and finishes this activity.
 */
package com.xxx.czean.mazzer.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xyz.wifi.util.WifiUtils;

public class WifiOffActivity extends ToolbarActivity {
    /**
     * Stays registered from onCreate to onDestroy, so it also fires while the activity is in the
     * background.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null
                    && intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // Reaching COMPLETED is not enough on its own; WifiUtils must also report a
                // connection before the screen leaves.
                if (state == SupplicantState.COMPLETED && WifiUtils.isWifiConnected(context)) {
                    openScanResult();
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_off_activity);

        setupTurnOnButton();
        registerWifiReceiver();
    }

    private void setupTurnOnButton() {
        findViewById(R.id.turn_on_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiUtils.turnOnWifi(WifiOffActivity.this);
            }
        });
    }

    private void registerWifiReceiver() {
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, wifiFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches a connection that is already up when the screen comes to the front, without
        // waiting for a supplicant broadcast.
        if (WifiUtils.isWifiConnected(getApplicationContext())) {
            openScanResult();
            finish();
        }
    }

    private void openScanResult() {
        Intent resultIntent = new Intent(this, WifiScanResultActivity.class);
        startActivity(resultIntent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerWifiReceiver in onCreate; unregistering a receiver that was never
        // registered throws, so the two calls must stay together.
        unregisterReceiver(wifiReceiver);
        super.onDestroy();
    }
}
