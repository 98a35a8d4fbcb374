/*
 * Answers whether a network connection is up. init has to run before isAvailable, because
 * isAvailable reads the stored application context.
 */
package com.elrerex.chrisbrownsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up, through the platform's ConnectivityManager.
 */
final class ConnectivityUtils {
    private static Context context;

    private ConnectivityUtils() {
    }

    static void init(final Context context) {
        // Keeps the application context rather than the caller's, so whatever context is passed in
        // is not held.
        ConnectivityUtils.context = context.getApplicationContext();
    }

    static boolean isAvailable() {
        final ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as not available, and so does a null active
        // network. Either case makes isAvailable return false.
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
