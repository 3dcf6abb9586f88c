/*
 * Checks connection, wake-up, LAN discovery, removal and reply-less command jobs of DeviceUtils
 * against the cameras configured in CameraTestBase. Results arrive as EventBus TestEvents keyed by
 * action string. assertState and await pull these from one shared queue and throw away events that
 * do not match, so assertions must follow the order in which the library posts the events.
 * Commands that get no parsed reply are checked through the last command id and payload the Camera
 * object recorded.
 */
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

    /**
     * Takes the next updateState event and skips any other action on the way, so the states must
     * be awaited in the order they are sent.
     */
    private void assertState(String id, int state) throws InterruptedException {
        TestEvent e = await("com.auvilink.updateState");
        assertEquals(id, e.get_bundle().getString("clientStrId"));
        assertEquals(state, e.get_bundle().getInt("clientState"));
    }

    @Test
    public void connectDeviceLogsInOrRefusesAWrongPassword() throws Exception {
        DeviceUtils.connectDevice("CAM001", "Hall", "pass1", "0", false, "", null);
        // A correct password goes through states 0 then 1; the wrong password for CAM002 goes on
        // to 2.
        assertState("CAM001", 0);
        assertState("CAM001", 1);
        TestEvent nums = await("com.auvilink.online.nums");
        assertEquals("CAM001", nums.get_bundle().getString("device_id"));
        assertEquals(1, nums.get_bundle().getInt("onlineNums"));
        // CAM001 reports one user online out of a maximum of 4, and its connection holds one
        // duplex entry.
        assertEquals(4, nums.get_bundle().getInt("maxNums"));
        assertEquals(1, CameraManager.findCamera("CAM001").getDuplexSize());

        DeviceUtils.connectDevice("CAM002", "Yard", "wrong", "0", false, "", null);
        assertState("CAM002", 0);
        assertState("CAM002", 1);
        assertState("CAM002", 2);
    }

    @Test
    public void aBellWakesUpAndLogsIn() throws Exception {
        DeviceUtils.connectDevice("BELL01", "Door", "bell1", "1", false, "", null);
        // The bell reads 1 from getDeviceLive until weakUpBell, which has set it to 0 by the time
        // the call returns, before the wake and login events.
        assertEquals(1, DeviceUtils.getDeviceLive("BELL01"));
        DeviceUtils.weakUpBell("BELL01");
        assertEquals(0, DeviceUtils.getDeviceLive("BELL01"));
        DeviceUtils.startDoorBell("BELL01");
        await("com.auvilink.bell.wake.up");
        await("com.auvilink.online.nums");
    }

    @Test
    public void searchDeviceFindsTheCamerasBesideTheLocalAddress() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // This address puts the phone on the same 192.168.7 network as the cameras expected at
        // .100 and .103.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.7.23"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // the library hands the new address to the SDK on its next look (every 2 s)
        for (long deadline = System.currentTimeMillis() + 5000; !"192.168.7.23".equals(CameraManager.getLocalAddress())
                && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
        }
        DeviceUtils.searchDevice();
        Map<String, String> found = new HashMap<String, String>();
        // Collects events until four distinct ids have answered; a repeated id overwrites its
        // entry and does not count twice.
        while (found.size() < 4) {
            TestEvent e = await("com.auvilink.nearby.device");
            found.put(e.get_bundle().getString("deviceId"), e.get_bundle().getString("deviceIp"));
        }
        assertEquals("192.168.7.100", found.get("CAM001"));
        assertEquals("192.168.7.103", found.get("NOSD01"));
    }

    @Test
    public void deleteDevicesClosesTheirConnections() throws Exception {
        login("CAM001", "pass1");
        CameraConnection first = CameraManager.findCamera("CAM001");
        // Deleting an id that matches no camera must leave the count at 1.
        CameraManager.deleteCamera(""); // no camera has an empty id
        assertEquals(1, DeviceUtils.getCameraCount());
        DeviceUtils.deleteSingleDevice("CAM001");
        assertTrue(first.isClosed());
        assertEquals(0, DeviceUtils.getCameraCount());
        // the camera saw the logout: one user online again
        assertEquals(1, login("CAM001", "pass1"));
        DeviceUtils.connectDevice("CAM002", "Yard", "pass2", "1", false, "", null);
        // This is a fresh connection object for CAM001; deleteAllDevice must close it along with
        // CAM002's.
        CameraConnection again = CameraManager.findCamera("CAM001");
        DeviceUtils.deleteAllDevice();
        assertTrue(again.isClosed());
        assertEquals(0, DeviceUtils.getCameraCount());
    }

    @Test
    public void commandsWithoutAParsedReplyReachTheCamera() throws Exception {
        login("CAM001", "pass1");
        Camera camera = Camera.find("CAM001");
        DeviceUtils.sendScreenOrientation("CAM001", 3, listener);
        // The expected value is the command id this call sends; byte 0 of the payload is 2, and
        // byte 2 carries the orientation argument 3.
        assertEquals(2048, camera.lastCommand());
        assertEquals(2, camera.lastPayload()[0]);
        assertEquals(3, camera.lastPayload()[2]);
        DeviceUtils.searchDeviceUpgrade("CAM001", listener);
        assertEquals(2060, camera.lastCommand());
        DeviceUtils.requestDeviceUpgrade("CAM001", listener);
        assertEquals(2062, camera.lastCommand());
        DeviceUtils.sendSetWorkMode("CAM001", 2, listener);
        assertEquals(2102, camera.lastCommand());
        assertEquals(2, camera.lastPayload()[2]);
        DeviceUtils.sendSearchWorkMode("CAM001", listener);
        assertEquals(2104, camera.lastCommand());
    }
}
