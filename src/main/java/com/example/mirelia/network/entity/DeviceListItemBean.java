/*
 * Plain mutable holder whose two fields start null; LibraryExample sets both and passes it to
 * YeePushUtils.sendDeviceList in a singleton list.
 */
package com.example.mirelia.network.entity;

/**
 * One device of the user's list, with the push server that serves it.
 */
public class DeviceListItemBean {
    private String device_id;
    private String pushserver_ip;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getPushserver_ip() {
        return pushserver_ip;
    }

    public void setPushserver_ip(String pushserver_ip) {
        this.pushserver_ip = pushserver_ip;
    }
}
