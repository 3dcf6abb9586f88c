package com.example.mirelia.network.entity;

/**
 * Process-wide holder reached through Instant(); both fields are read and written under the
 * instance lock.
 */
public class MyMoveInfo {

    public static MyMoveInfo myRecodeMode = new MyMoveInfo();

    public static MyMoveInfo Instant() {
        return myRecodeMode;
    }

    public class BodySensityResult {
        public String sensitivity;
        public String reserve;
    }

    /**
     * Writes both fields under one lock so a reader never sees a mixed pair.
     */
    public void setResult(String sensitivity, String reserve) {
        synchronized (this) {
            mBodySensityResult.sensitivity = sensitivity;
            mBodySensityResult.reserve = reserve;
        }
    }

    /**
     * Returns a copy taken under the lock; later setResult calls do not change it.
     */
    public BodySensityResult getResult() {
        BodySensityResult videoDPI = new BodySensityResult();

        synchronized (this) {
            videoDPI.sensitivity = mBodySensityResult.sensitivity;
            videoDPI.reserve = mBodySensityResult.reserve;
        }

        return videoDPI;
    }

    BodySensityResult mBodySensityResult =new BodySensityResult();
}
