/*
 * Static connectivity queries backed by a stored application Context. init saves it; isConnected
 * and isWifi read the active NetworkInfo through ConnectivityManager. Both return false when init
 * has not run or no network is active.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that holds no Context (the screens' cache sync tasks and
 * AudioCacheService). They answer from the application Context given to init, which
 * AudioCacheService does in onCreate; before that they answer false.
 */
public class NetworkState {

	private static Context context;

	private NetworkState() {
	}

	static void init(Context context) {
		// Only the application Context is stored, so this static field does not hold an Activity
		// or Service alive.
		NetworkState.context = context.getApplicationContext();
	}

	/** The application Context given to init, or null. */
	static Context getContext() {
		return context;
	}

	/** A network connection is up. */
	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/** The connection that is up goes through Wi-Fi. */
	public static boolean isWifi() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork() {
		// Read once into a local, so the null check and the use see the same Context even if init
		// runs meanwhile.
		Context c = context;
		if (c == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}
}
