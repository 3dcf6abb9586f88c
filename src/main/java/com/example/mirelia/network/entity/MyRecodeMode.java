/*
 * Shared store for the latest recording mode and reserve strings. Both values are written together
 * under the instance lock. getResult returns a new snapshot object, copied under the same lock, so
 * a reader sees a consistent pair.
 */
package com.example.mirelia.network.entity;

public class MyRecodeMode {

    public static MyRecodeMode myRecodeMode = new MyRecodeMode();

    public static MyRecodeMode Instant() {
        return myRecodeMode;
    }

    public class RecodeModeResult {
        public String mode;
        public String reserve;
    }

    public void setResult(String mode, String reserve) {
        synchronized (this) {
            mRecodeModeResult.mode = mode;
            mRecodeModeResult.reserve = reserve;
        }
    }

    public RecodeModeResult getResult() {
        RecodeModeResult result = new RecodeModeResult();

        synchronized (this) {
            result.mode = mRecodeModeResult.mode;
            result.reserve = mRecodeModeResult.reserve;
        }

        return result;
    }

    RecodeModeResult mRecodeModeResult =new RecodeModeResult();
}
