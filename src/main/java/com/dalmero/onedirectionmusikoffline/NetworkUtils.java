/*
 * Tells whether the device has a connected active network, using the context held by
 * MusicApplication, which must already have run its onCreate.
 */
package com.dalmero.onedirectionmusikoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
    private NetworkUtils() { }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                MusicApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as not connected.
        return networkInfo!=null && networkInfo.isConnected();
    }
}
