/*
 * Logs the action of each received broadcast at error level and does nothing else with it.
 */
package com.mirevo.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirevo.log.Logger;

public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.e("jpush onReceiver..." + intent.getAction());

	}

}
