/*
 * On each broadcast, checks whether the Wi-Fi network is connected and, if so, starts the
 * application's backup helper; otherwise it only writes an optional log line.
 */
package com.elrovel.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;

/**
 * class ConnectivityActionReceiver This class starts the automatic backup
 * when Wi-Fi is connected
 * 
 * 
 */
public class ConnectivityActionReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = null;

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connManager != null) {
			info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}

		// A missing connectivity service or Wi-Fi network info counts as disconnected.
		boolean wifiState = (info == null) ? false : info.isConnected();
		if (Config.NEED_LOG)
			Log.d(this.getClass().getName(), "wifi state :" + wifiState);
		// 自动备份开始工作
		if (wifiState) {
			ElrovelApplication sApp = ElrovelApplication.getApplication();
			// Runs on every broadcast that finds Wi-Fi connected, so start may be called
			// repeatedly.
			sApp.getBackupHelper().start();
		}
	}

}
