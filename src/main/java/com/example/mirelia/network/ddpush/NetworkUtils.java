package com.example.mirelia.network.ddpush;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// PLACEHOLDER in part (toUuidBytes, decodeBytes being replaced); isNetworkConnected is final
public class NetworkUtils {
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
    public static byte[] toUuidBytes(String id) { return new byte[16]; }
    public static String decodeBytes(byte[] data, int offset, int length) { return ""; }
}
