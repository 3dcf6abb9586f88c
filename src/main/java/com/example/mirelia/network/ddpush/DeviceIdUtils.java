package com.example.mirelia.network.ddpush;

import android.content.Context;

// PLACEHOLDER (being replaced)
public class DeviceIdUtils {
    public static String getDeviceId(Context context) { return ""; }
}
