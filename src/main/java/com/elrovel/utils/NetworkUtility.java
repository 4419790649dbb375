/*
 * Reads connection state from ConnectivityManager. hasConnection checks Wi-Fi, then mobile, then
 * the active network, and returns true at the first connected one. isWifiConnected looks only at
 * Wi-Fi and treats a missing manager or missing network info as disconnected.
 */
package com.elrovel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elrovel.config.Config;

public class NetworkUtility {

	/**
	 * Check if there is any connectivity
	 * @param context context
	 * @return status - true=connected, false = not connected
	 */
	public static boolean hasConnection(Context context) {
	    ConnectivityManager cm =
	            (ConnectivityManager) context
	                    .getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetwork = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			return true;
		}

		NetworkInfo mobileNetwork = cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			return true;
		}

		// Checking the active network as well lets connection types other than Wi-Fi and mobile
		// count as connected.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	public static boolean isWifiConnected (Context cx) {
        final ConnectivityManager connManager = (ConnectivityManager)cx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager != null ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        boolean connected = wifiInfo == null ? false : wifiInfo.isConnected();

        if(Config.NEED_LOG)		Log.d("NetworkUtility", "isWifiConnected :" + connected);

        return connected;
    }

	
}
