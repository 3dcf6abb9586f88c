/*
 * Process-wide singleton that adds up byte counts and, at most about once per second, posts the
 * total in KiB as "flowRate" on the default EventBus.
 */
package com.example.mirelia.network;

import android.os.Bundle;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

public class FlowRateMonitor {
    private int byteCount = 0;
    private long lastReportTime = SystemClock.uptimeMillis();

    private TestEvent flowEvent;
    private Bundle flowBundle;

    private FlowRateMonitor() {
    }

    private  static volatile FlowRateMonitor instance;

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a partly built
     * instance.
     */
    public static FlowRateMonitor getInstance() {
        if (instance == null) {
            synchronized (FlowRateMonitor.class) {
                if (instance == null) {
                    instance = new FlowRateMonitor();
                }
            }
        }

        return instance;
    }

    /**
     * Returns 0 except on the call that reports. The window runs from the last report, so 2048000
     * bytes gathered over 1.2 s report 2048000 / 1024 = 2000, then the count restarts at 0.
     */
    public synchronized int addFlow(int len) {
        byteCount = byteCount + len;

        long nowTime = SystemClock.uptimeMillis();
        if(nowTime - lastReportTime > 1000) {
            lastReportTime = nowTime;
            int bitrate = byteCount/1024;
            // The same event and bundle objects are reused on every post, so subscribers receive
            // one shared instance whose value changes each time.
            if (flowEvent == null) {
                flowEvent = new TestEvent("com.auvilink.flow.rate");
            }

            if(flowBundle == null) {
                flowBundle = new Bundle();
            }
            flowBundle.putInt("flowRate", bitrate);
            flowEvent.set_bundle(flowBundle);
            EventBus.getDefault().post(flowEvent);
            byteCount = 0;
            return bitrate;
        }
        return 0;
    }
}
