/*
 * Keeps the last time zone report, an int offset and a zone name, set and copied as one pair.
 */
package com.example.mirelia.network.entity;

/**
 * Process-wide holder reached through Instant(); the fields are read and written under the
 * instance lock.
 */
public class MyTimeZone {

    public static MyTimeZone myTimeZone = new MyTimeZone();

    public static MyTimeZone Instant() {
        return myTimeZone;
    }

    /**
     * gmtDiff is 0 and timeZone is null until the first setResult; changing a returned copy leaves
     * the kept pair alone.
     */
    public class TimeZoneResult {
        public int gmtDiff;
        public String timeZone;
    }

    public void setResult(int gmtDiff, String timeZone) {
        synchronized (this) {
            mTimeZoneResult.gmtDiff = gmtDiff;
            mTimeZoneResult.timeZone = timeZone;
        }
    }

    /**
     * Returns a copy taken under the lock; later setResult calls do not change it.
     */
    public TimeZoneResult getResult() {
        TimeZoneResult result = new TimeZoneResult();

        synchronized (this) {
            result.gmtDiff = mTimeZoneResult.gmtDiff;
            result.timeZone = mTimeZoneResult.timeZone;
        }

        return result;
    }

    TimeZoneResult mTimeZoneResult = new TimeZoneResult();
}
