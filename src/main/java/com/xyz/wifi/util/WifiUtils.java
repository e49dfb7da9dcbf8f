/*
 * Static wifi helpers built on WifiManager and ConnectivityManager. Each helper looks up the
 * system service on every call and treats a missing service as "off", "not connected" or "unknown"
 * instead of throwing. getSsid turns the reported network name into a bare string or null.
 * turnOnWifi tries the direct toggle first and, on Android Q and later, falls back to the system
 * wifi panel.
 */
package com.xyz.wifi.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public class WifiUtils {

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = wifiManager(context);
        return wm != null && wm.isWifiEnabled();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager, or no wifi NetworkInfo, the method reports not connected.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** The connected network's name without quotes, or null when it is not known. */
    public static String getSsid(Context context) {
        WifiManager wm = wifiManager(context);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // The system reports "<unknown ssid>" when the name is not available; that case is
        // returned as null, the same as a missing manager or connection info.
        if (ssid == null || "<unknown ssid>".equals(ssid)) {
            return null;
        }
        // Strips the quotes only when both ends carry one: "\"Home\"" becomes Home. A lone quote
        // has length 1 and is returned unchanged, and an unquoted name passes through as is.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Turns wifi on. From Android Q apps may not do that themselves, so the system wifi panel is
     * opened instead.
     */
    public static void turnOnWifi(Context context) {
        WifiManager wm = wifiManager(context);
        // Returns only when the toggle reports success; a null manager or a false result falls
        // through to the panel.
        if (wm != null && wm.setWifiEnabled(true)) {
            return;
        }
        // Below Q nothing more is tried, so a failed toggle ends silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
            // Needed because the context passed in may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without this check, a device that has no handler for the panel would throw
            // ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }
}
