/*
 * Writes raw byte arrays to one file opened in the constructor; FileOutputStream(File) replaces
 * any existing content. Open, write and close failures are logged or printed and swallowed, so
 * callers get no error signal, and if the open fails every writeData call only logs.
 */
package com.example.mirelia.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDumpWriter {
    private static final String TAG = FileDumpWriter.class.getSimpleName();
    private FileOutputStream outputStream ;

    public FileDumpWriter(String fileName) {
        openFile(fileName);
    }

    /**
     * A null or empty name leaves outputStream null, which turns later writes into log-only calls.
     */
    private void openFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        File file = new File(fileName);
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "open file failed");
            e.printStackTrace();
        }

    }

    /**
     * The stream reference is kept after closing, so a later writeData reaches write and its
     * IOException is caught there.
     */
    public void close() {
        if (null != outputStream) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.d(TAG, "close file failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * 功能描述：按照字节写入文件
     */
    public void writeData(byte[] data ) {
        if (null != outputStream) {
            try {
                outputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        } else {
            Log.d(TAG, "writeFileInByte mOutput is null");
        }
    }
}
