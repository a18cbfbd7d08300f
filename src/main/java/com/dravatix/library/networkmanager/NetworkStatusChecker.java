/*
 * Answers two questions from the system's active network: is any connection up, and is that
 * connection Wi-Fi.
 */
package com.dravatix.library.networkmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connection, and whether it is Wi-Fi, from ConnectivityManager.
 */
public class NetworkStatusChecker {

    private static NetworkStatusChecker instance;

    public static synchronized NetworkStatusChecker me() {
        if (instance == null) {
            instance = new NetworkStatusChecker();
        }
        return instance;
    }

    private NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or there is no active network; both checks then
        // return false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isEnabledNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A mobile or other connection that is up gives false here, while isEnabledNetwork gives
        // true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
