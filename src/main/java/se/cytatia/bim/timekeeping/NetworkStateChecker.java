/*
 * Wraps the connectivity service. isOnline is true while the active network is connected or still
 * connecting. It is false when getActiveNetworkInfo returns null because there is no active
 * network.
 */
package se.cytatia.bim.timekeeping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a network connection.
 */
public class NetworkStateChecker {

    private final Context mContext;

    public NetworkStateChecker(Context context) {
        mContext = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
