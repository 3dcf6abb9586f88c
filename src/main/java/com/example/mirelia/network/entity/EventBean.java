/*
 * Serializable bean for one device event: a device id, an event type code, an event time and a
 * battery value, each set and read through plain accessors.
 */
package com.example.mirelia.network.entity;

import java.io.Serializable;

public class EventBean implements Serializable {
    // id为设备id
    private String   deviceId;
    // 事件类型
    private Integer eventType;
    // 事件时间
    private Long    eventTime;
    // 电量
    private String   batteryValue;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Long getEventTime() {
        return eventTime;
    }

    public void setEventTime(Long eventTime) {
        this.eventTime = eventTime;
    }

    /**
     * The stored Integer is unboxed here, so a type must have been set before this getter is
     * called.
     */
    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getBatteryValue() {
        return batteryValue;
    }

    public void setBatteryValue(String batteryValue) {
        this.batteryValue = batteryValue;
    }
}
