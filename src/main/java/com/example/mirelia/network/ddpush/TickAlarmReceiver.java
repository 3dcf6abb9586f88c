/*
 * Handles the five-minute alarm that YeePushService.setTickAlarm schedules: with a network
 * connected it sends TICK to the service, which acquires its wake lock; ticks while offline are
 * skipped.
 */
package com.example.mirelia.network.ddpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class TickAlarmReceiver extends BroadcastReceiver {
	PowerManager.WakeLock wakeLock;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(! NetworkUtils.isNetworkConnected(context)) {
			return;
		}
		Intent startSrv = new Intent(context, YeePushService.class);
		startSrv.putExtra("CMD", "TICK");
		context.startService(startSrv);
	}

}
