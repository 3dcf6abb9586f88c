package com.example.mirelia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import p2ptran.sdk.Camera;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest extends CameraTestBase {

    private void assertState(String id, int state) throws InterruptedException {
        TestEvent e = await("com.auvilink.updateState");
        assertEquals(id, e.get_bundle().getString("clientStrId"));
        assertEquals(state, e.get_bundle().getInt("clientState"));
    }

    @Test
    public void connectDeviceLogsInOrRefusesAWrongPassword() throws Exception {
        DeviceUtils.connectDevice("CAM001", "Hall", "pass1", "0", false, "", null);
        assertState("CAM001", 0);
        assertState("CAM001", 1);
        TestEvent nums = await("com.auvilink.online.nums");
        assertEquals("CAM001", nums.get_bundle().getString("device_id"));
        assertEquals(1, nums.get_bundle().getInt("onlineNums"));
        assertEquals(4, nums.get_bundle().getInt("maxNums"));
        assertEquals(1, CameraManager.findCamera("CAM001").getDuplexSize());

        DeviceUtils.connectDevice("CAM002", "Yard", "wrong", "0", false, "", null);
        assertState("CAM002", 0);
        assertState("CAM002", 1);
        assertState("CAM002", 2);
    }
}
