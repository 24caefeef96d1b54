/*
 * Answers whether a network is connected now, using a context stored once by init().
 */
package com.evrazo.arafat.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network now.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    // Keeps the application context that isConnected() asks.
    public static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field does not
        // hold an activity alive.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        // Before init() runs, or when no network is active, this gives false rather than throwing.
        ConnectivityManager manager = (context == null) ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager == null) ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
