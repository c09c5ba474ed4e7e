/*
 * Turns each connectivity broadcast into one boolean for a single registered listener. onReceive
 * asks ConnectivityManager for the active network and reports whether one exists and is available.
 */
package com.mirevo.application.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives android.net.conn.CONNECTIVITY_CHANGE and tells the listener whether a network is now
 * available.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	public interface Listener {
		void onChange(boolean available);
	}

	private Listener mListener;

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Having no active network at all counts as unavailable.
		boolean available = info != null && info.isAvailable();
		// Broadcasts that arrive before setListener is called are dropped.
		if (mListener != null)
			mListener.onChange(available);
	}
}
