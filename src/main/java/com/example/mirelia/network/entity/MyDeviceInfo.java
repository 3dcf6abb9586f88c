/*
 * Holds the last device details reported: type, firmware, manufacturer, total and free space, and
 * battery, all as strings. setResult writes all six and getResult reads all six inside the same
 * lock, so a reader never sees fields from two different reports. A device-info listener in
 * LibraryExample receives this holder as its result and reads it through getResult.
 */
package com.example.mirelia.network.entity;

/**
 * Process-wide holder reached through Instant(); the device details are read and written under
 * the instance lock.
 */
public class MyDeviceInfo {

    public static MyDeviceInfo myDeviceInfo = new MyDeviceInfo();

    public static MyDeviceInfo Instant() {
        return myDeviceInfo;
    }

    public void setResult(String deviceType, String firmVersion, String manuFacture, String totalSpace, String freeSpace, String battery) {
        synchronized (this) {
            mDeviceResult.deviceType = deviceType;
            mDeviceResult.firmVersion = firmVersion;
            mDeviceResult.manuFacture = manuFacture;
            mDeviceResult.totalSpace = totalSpace;
            mDeviceResult.freeSpace = freeSpace;
            mDeviceResult.battery = battery;
        }
    }

    /**
     * Returns a copy taken under the lock; later setResult calls do not change it.
     */
    public DeviceResult getResult() {
        DeviceResult deviceResult = new DeviceResult();

        synchronized (this) {
            deviceResult.deviceType = mDeviceResult.deviceType;
            deviceResult.firmVersion = mDeviceResult.firmVersion;
            deviceResult.manuFacture = mDeviceResult.manuFacture;
            deviceResult.totalSpace = mDeviceResult.totalSpace;
            deviceResult.freeSpace = mDeviceResult.freeSpace;
            deviceResult.battery = mDeviceResult.battery;
        }

        return deviceResult;
    }

    /**
     * Package code that touches this field directly must lock the instance itself to keep the same
     * all-six-together guarantee.
     */
    DeviceResult mDeviceResult = new DeviceResult();
}
