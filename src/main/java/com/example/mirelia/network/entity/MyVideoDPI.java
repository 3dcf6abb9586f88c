/*
 * Holds one shared resolution and frame-rate pair for the whole process. setResult overwrites both
 * fields together under the instance lock, and getResult copies them out under that same lock, so
 * a reader never sees a resolution from one call paired with the frame rate of another.
 */
package com.example.mirelia.network.entity;

/**
 * Process-wide holder reached through Instant(); the fields are read and written under the
 * instance lock.
 */
public class MyVideoDPI {

    public static MyVideoDPI myVideoDPI = new MyVideoDPI();

    public static MyVideoDPI Instant() {
        return myVideoDPI;
    }

    /**
     * This is an inner class, not a static one, so each result belongs to a MyVideoDPI instance
     * and outside code creates it through one.
     */
    public class VideoDPIResult {
        public String resolution;
        public short frameRate;
    }

    public void setResult(String resolution, short frameRate) {
        synchronized (this) {
            mVideoDPIResult.resolution = resolution;
            mVideoDPIResult.frameRate = frameRate;
        }
    }

    /**
     * Returns a copy taken under the lock; later setResult calls do not change it.
     */
    public VideoDPIResult getResult() {
        VideoDPIResult result = new VideoDPIResult();

        synchronized (this) {
            result.resolution = mVideoDPIResult.resolution;
            result.frameRate = mVideoDPIResult.frameRate;
        }

        return result;
    }

    VideoDPIResult mVideoDPIResult = new VideoDPIResult();
}
