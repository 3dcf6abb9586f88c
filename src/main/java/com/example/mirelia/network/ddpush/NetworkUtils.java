package com.example.mirelia.network.ddpush;

import android.content.Context;

// PLACEHOLDER (being replaced)
public class NetworkUtils {
    public static boolean isNetworkConnected(Context context) { return true; }
    public static byte[] toUuidBytes(String id) { return new byte[16]; }
    public static String decodeBytes(byte[] data, int offset, int length) { return ""; }
}
