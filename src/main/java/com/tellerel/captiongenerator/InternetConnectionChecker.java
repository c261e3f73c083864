/*
 * Shows a short No Internet toast when the device lacks a validated internet connection, and does
 * nothing otherwise.
 */
package com.tellerel.captiongenerator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.Toast;

public class InternetConnectionChecker {
    private final Context context;

    public InternetConnectionChecker(Context context) {
        this.context = context;
    }

    public void checkInternetConnection() {
        if (!isOnline()) {
            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Check if the device is connected to the internet.
     *
     * @return True if the device is connected to the internet, false otherwise
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // With no active network, getActiveNetwork returns null and getNetworkCapabilities
            // then returns null, so the result is false.
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // INTERNET alone only says the network should reach the internet; VALIDATED adds that
            // the system confirmed it does, so both are required.
            return (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        }
        return false;
    }
}
