/*
 * Answers whether the device has an active network by asking the connectivity service for its
 * active network info on every call. Both checks give false when there is no application context,
 * no connectivity service or no active network.
 */
package com.RalteZa.suarajangkrikmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, read through the application context that AndromoApplication keeps.
 */
public final class ConnectionUtils {
    private ConnectionUtils() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = AndromoApplication.getAppContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Unlike isConnected, this is also true while the active network is still connecting.
     */
    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }
}
