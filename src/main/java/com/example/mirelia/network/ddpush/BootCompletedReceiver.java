/*
 * Starts YeePushService with the TICK command once the device finishes booting, so the service and
 * its repeating tick alarm run again after a restart; other actions are ignored.
 */
package com.example.mirelia.network.ddpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver{
	public void handleBoot(Context context, Intent intent) {
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			Intent startSrv = new Intent(context, YeePushService.class);
			startSrv.putExtra("CMD", "TICK");
			Log.d("mservice", "android.intent.action.BOOT_COMPLETED");
			context.startService(startSrv);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		handleBoot(context, intent);
	}
}
