/*
 * Keeps the last voice-sense report, a sensitivity byte and a reserve string. setResult sets them
 * together and getResult copies them together, so the pair always matches.
 */
package com.example.mirelia.network.entity;

/**
 * Process-wide holder reached through Instant(); the fields are read and written under the
 * instance lock.
 */
public class MyDeviceVoiceSense {

    public static MyDeviceVoiceSense myDeviceVoiceSense = new MyDeviceVoiceSense();

    public static MyDeviceVoiceSense Instant() {
        return myDeviceVoiceSense;
    }

    /**
     * Inner, not static, so it is created only through an instance; its fields are 0 and null
     * until the first setResult.
     */
    public class VoiceSenseResult {
        public byte sensitivity;
        public String reserve;
    }

    public void setResult(byte sensitivity, String reserve) {
        synchronized (this) {
            mVoiceSenseResult.sensitivity = sensitivity;
            mVoiceSenseResult.reserve = reserve;
        }
    }

    /**
     * Returns a copy taken under the lock; later setResult calls do not change it.
     */
    public VoiceSenseResult getResult() {
        VoiceSenseResult result = new VoiceSenseResult();

        synchronized (this) {
            result.sensitivity = mVoiceSenseResult.sensitivity;
            result.reserve = mVoiceSenseResult.reserve;
        }

        return result;
    }

    VoiceSenseResult mVoiceSenseResult = new VoiceSenseResult();
}
