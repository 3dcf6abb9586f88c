/*
 * Static helpers for the push code: a network-up check, the byte form of a UUID string, and a
 * byte-to-text decoder that tolerates bad bounds.
 */
package com.example.mirelia.network.ddpush;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class NetworkUtils {
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // the 16 bytes of the UUID that DeviceIdUtils gives
    public static byte[] toUuidBytes(String id) {
        UUID uuid = UUID.fromString(id);
        // Big-endian, most significant half first; fromString throws IllegalArgumentException on
        // text that is not a UUID.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }

    // the text from offset, as much of length as the data holds
    public static String decodeBytes(byte[] data, int offset, int length) {
        int start = Math.min(offset, data.length);
        // Example: with 5 bytes, offset 3 and length 10 decodes the last 2 bytes, while offset 8
        // decodes nothing and gives an empty string.
        return new String(data, start, Math.min(length, data.length - start), StandardCharsets.UTF_8);
    }
}
