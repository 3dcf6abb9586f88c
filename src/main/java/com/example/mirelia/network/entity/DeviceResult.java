/*
 * Holds device information as public string fields, with no conversion or checks on the values.
 */
package com.example.mirelia.network.entity;

public class DeviceResult {

    public String manuFacture;
    public String deviceType;
    public String battery;
    public String firmVersion;
    public String totalSpace;
    public String freeSpace;
}
