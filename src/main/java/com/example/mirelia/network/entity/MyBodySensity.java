/*
 * Process-wide store for the latest sensitivity and reserve strings, reached through the static
 * instance. setResult writes both values while holding the instance lock. getResult copies them
 * into a new object under the same lock, so a reader always gets a pair written together, and
 * later writes do not change a copy already returned.
 */
package com.example.mirelia.network.entity;

public class MyBodySensity {

    public static MyBodySensity myBodySensity = new MyBodySensity();

    public static MyBodySensity Instant() {
        return myBodySensity;
    }

    public class BodySensityResult {
        public String sensitivity;
        public String reserve;
    }

    public void setResult(String sensitivity, String reserve) {
        synchronized (this) {
            mBodySensityResult.sensitivity = sensitivity;
            mBodySensityResult.reserve = reserve;
        }
    }

    public BodySensityResult getResult() {
        BodySensityResult result = new BodySensityResult();

        synchronized (this) {
            result.sensitivity = mBodySensityResult.sensitivity;
            result.reserve = mBodySensityResult.reserve;
        }

        return result;
    }

    BodySensityResult mBodySensityResult =new BodySensityResult();
}
