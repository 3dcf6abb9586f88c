/*
 * True only when the external storage state is MEDIA_MOUNTED; read-only or absent media give
 * false.
 */
package com.example.mirelia.network;

import android.os.Environment;

public class StorageChecker {
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
