/*
 * Keeps the last mirror and flip bytes; because they are set and read as a pair, a reader never
 * sees a new mirror with an old flip.
 */
package com.example.mirelia.network.entity;

/**
 * Process-wide holder reached through Instant(); the fields are read and written under the
 * instance lock.
 */
public class MyScreenOrientation {

    public static MyScreenOrientation myScreenOrientation = new MyScreenOrientation();

    public static MyScreenOrientation Instant() {
        return myScreenOrientation;
    }

    /**
     * Both bytes are 0 until the first setResult; the returned copy can be changed without
     * touching the kept values.
     */
    public class ScreenOrientationResult {
        public byte mirror;
        public byte flip;
    }

    public void setResult(byte mirror, byte flip) {
        synchronized (this) {
            mScreenOrientationResult.mirror = mirror;
            mScreenOrientationResult.flip = flip;
        }
    }

    /**
     * Returns a copy taken under the lock; later setResult calls do not change it.
     */
    public ScreenOrientationResult getResult() {
        ScreenOrientationResult result = new ScreenOrientationResult();

        synchronized (this) {
            result.mirror = mScreenOrientationResult.mirror;
            result.flip = mScreenOrientationResult.flip;
        }

        return result;
    }

    ScreenOrientationResult mScreenOrientationResult = new ScreenOrientationResult();
}
