/*
 * Whenever this receiver fires with a network connected, it sends RESET to YeePushService, which
 * takes its wake lock and rebuilds its UDP clients; nothing is sent while offline.
 */
package com.example.mirelia.network.ddpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(! NetworkUtils.isNetworkConnected(context)) {
			return;
		}
		Intent startSrv = new Intent(context, YeePushService.class);
		startSrv.putExtra("CMD", "RESET");
		context.startService(startSrv);
	}
}
