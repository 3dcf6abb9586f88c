/*
 * Supplies the push client's own id string, which NetworkUtils.toUuidBytes turns into bytes. The
 * method is synchronized so two first calls on different threads cannot each store a different id.
 */
package com.example.mirelia.network.ddpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIdUtils {
	// a UUID made once for this install and kept in its preferences
	public static synchronized String getDeviceId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("ddpush", Context.MODE_PRIVATE);
		String id = sp.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes before returning, so the id is stored before any caller can use it.
			sp.edit().putString("device_id", id).commit();
		}
		return id;
	}
}
