/*
 * Keeps its own latest sensitivity and reserve strings in one shared static instance. setResult
 * and getResult both lock that instance, and getResult hands back a fresh copy of the pair, so
 * callers cannot change the stored values through the object they receive.
 */
package com.example.mirelia.network.entity;

public class MyMoveInfo {

    public static MyMoveInfo myMoveInfo = new MyMoveInfo();

    public static MyMoveInfo Instant() {
        return myMoveInfo;
    }

    public class BodySensityResult {
        public String sensitivity;
        public String reserve;
    }

    public void setResult(String sensitivity, String reserve) {
        synchronized (this) {
            mMoveInfoResult.sensitivity = sensitivity;
            mMoveInfoResult.reserve = reserve;
        }
    }

    public BodySensityResult getResult() {
        BodySensityResult result = new BodySensityResult();

        synchronized (this) {
            result.sensitivity = mMoveInfoResult.sensitivity;
            result.reserve = mMoveInfoResult.reserve;
        }

        return result;
    }

    BodySensityResult mMoveInfoResult =new BodySensityResult();
}
