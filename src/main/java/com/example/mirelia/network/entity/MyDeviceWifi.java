/*
 * Keeps the last reported Wi-Fi name; setResult replaces it and getResult returns it in a fresh
 * object.
 */
package com.example.mirelia.network.entity;

/**
 * Process-wide holder reached through Instant(); the fields are read and written under the
 * instance lock.
 */
public class MyDeviceWifi {

    public static MyDeviceWifi myDeviceWifi = new MyDeviceWifi();

    public static MyDeviceWifi Instant() {
        return myDeviceWifi;
    }

    /**
     * ssid is null until the first setResult, and a caller changing the returned copy leaves the
     * kept value alone.
     */
    public class DeviceWifiResult {
        public String ssid;
    }

    public void setResult(String ssid) {
        synchronized (this) {
            mDeviceWifiResult.ssid = ssid;
        }
    }

    /**
     * Returns a copy taken under the lock; later setResult calls do not change it.
     */
    public DeviceWifiResult getResult() {
        DeviceWifiResult result = new DeviceWifiResult();

        synchronized (this) {
            result.ssid = mDeviceWifiResult.ssid;
        }

        return result;
    }

    DeviceWifiResult mDeviceWifiResult = new DeviceWifiResult();
}
