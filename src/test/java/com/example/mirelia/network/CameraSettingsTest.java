/*
 * Sets each device setting through DeviceUtils and reads it back, checking the message id and the
 * result object that the shared ISettingListener passes to answer(). Every set is answered before
 * the matching search is sent, because answer() takes the next queued answer and fails on a
 * mismatched id. Failures arrive as id -1 together with their message. The remaining tests cover a
 * password change and SD-card formatting, with and without a card.
 */
package com.example.mirelia.network;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.example.mirelia.network.entity.DeviceResult;
import com.example.mirelia.network.entity.MyBodySensity;
import com.example.mirelia.network.entity.MyDeviceInfo;
import com.example.mirelia.network.entity.MyDeviceVoiceSense;
import com.example.mirelia.network.entity.MyDeviceWifi;
import com.example.mirelia.network.entity.MyMoveInfo;
import com.example.mirelia.network.entity.MyRecodeMode;
import com.example.mirelia.network.entity.MyScreenOrientation;
import com.example.mirelia.network.entity.MyTimeZone;
import com.example.mirelia.network.entity.MyVideoDPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest extends CameraTestBase {
    private static final String ID = "CAM001";

    @Test
    public void eachSettingReadsBackAsSet() throws Exception {
        login(ID, "pass1");
        DeviceUtils.setDeviceWifi(ID, "Office-5G", "secret", listener);
        // Each set's answer has to be consumed so that the next answer() lines up with the search
        // that follows.
        answer(2005);
        DeviceUtils.searchDeviceWifi(ID, listener);
        assertEquals("Office-5G", ((MyDeviceWifi) answer(2043)).getResult().ssid);

        // Setting 2 is expected to read back as the resolution string below at 25 frames per
        // second.
        DeviceUtils.setVideoDPI(ID, (short) 2, listener);
        answer(2009);
        DeviceUtils.searchVideoDpi(ID, listener);
        MyVideoDPI.VideoDPIResult dpi = ((MyVideoDPI) answer(2007)).getResult();
        assertEquals("流畅", dpi.resolution);
        assertEquals(25, dpi.frameRate);

        TimeZone zone = TimeZone.getDefault();
        // The default zone is swapped only around the setTimeZone call and restored straight away,
        // so the rest of the test keeps the usual zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        DeviceUtils.setTimeZone(ID, listener);
        TimeZone.setDefault(zone);
        answer(2019);
        DeviceUtils.searchTimeZone(ID, listener);
        MyTimeZone.TimeZoneResult tz = ((MyTimeZone) answer(2017)).getResult();
        // 540 minutes is Tokyo's offset of UTC+9.
        assertEquals(540, tz.gmtDiff);
        assertEquals("Asia/Tokyo", tz.timeZone);
        // Robolectric's SystemClock is set to the real wall clock so that setTime sends the
        // current time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        DeviceUtils.setTime(ID, listener);
        answer(2021);

        DeviceUtils.setRecordMode(ID, 1, listener);
        answer(2027);
        DeviceUtils.searchRecodeMode(ID, listener);
        assertEquals("报警录像", ((MyRecodeMode) answer(2025)).getResult().mode);

        DeviceUtils.setMoveInfo(ID, 3, listener);
        answer(2031);
        DeviceUtils.searchMoveInfo(ID, listener);
        assertEquals("高", ((MyMoveInfo) answer(2029)).getResult().sensitivity);

        DeviceUtils.setBodySensity(ID, 4, listener);
        answer(2035);
        DeviceUtils.searchBodySensity(ID, listener);
        assertEquals("最高", ((MyBodySensity) answer(2033)).getResult().sensitivity);

        // Passing 1 and 1 must read back as mirror 1 and flip 1.
        DeviceUtils.setDeviceScreenOrentation(ID, 1, 1, listener);
        answer(2077);
        DeviceUtils.searchDeviceScreenOrentation(ID, listener);
        MyScreenOrientation.ScreenOrientationResult picture = ((MyScreenOrientation) answer(2075)).getResult();
        assertEquals(1, picture.mirror);
        assertEquals(1, picture.flip);

        DeviceUtils.sendVoiceSensity(ID, 3, listener);
        answer(2081);
        DeviceUtils.sendSearchVoiceSensibly(ID, listener);
        assertEquals(3, ((MyDeviceVoiceSense) answer(2083)).getResult().sensitivity);

        DeviceUtils.searchDeviceInfo(ID, listener);
        DeviceResult info = ((MyDeviceInfo) answer(2001)).getResult();
        assertEquals("IPC", info.deviceType);
        // These are formatted strings: the capacity is in MB and the battery is shown as a
        // percentage.
        assertEquals("32768 MB", info.totalSpace);
        assertEquals("100%", info.battery);
    }

    @Test
    public void setDevicePswNeedsTheOldPassword() throws Exception {
        login("CAM002", "pass2");
        // With a wrong old password the call fails with id -1 and a message; with the right one it
        // succeeds with 2015.
        DeviceUtils.setDevicePsw("CAM002", "nope", "newpass", listener);
        assertEquals("修改设备密码失败", answer(-1));
        DeviceUtils.setDevicePsw("CAM002", "pass2", "newpass", listener);
        answer(2015);
        // Removing the device forces a fresh login, which must then succeed with the new password.
        DeviceUtils.deleteAllDevice();
        assertEquals(1, login("CAM002", "newpass"));
    }

    @Test
    public void setFormatSDcardLeavesNoRecordingsAndNoCardHasNone() throws Exception {
        LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        int y = day.getYear(), m = day.getMonthValue(), d = day.getDayOfMonth();
        login(ID, "pass1");
        DeviceUtils.searchReplayData(ID, y, m, d);
        await("com.auvilink.getreplay.success");
        DeviceUtils.setFormatSDcard(ID, listener);
        answer(2023);
        // After formatting, the same day's search posts none_replay instead of getreplay.success.
        DeviceUtils.searchReplayData(ID, y, m, d);
        await("com.auvilink.none_replay");

        // NOSD01 is configured with the nocard kind, so its search posts none_sdcard and
        // formatting its card fails.
        login("NOSD01", "pass3");
        DeviceUtils.searchReplayData("NOSD01", y, m, d);
        await("com.auvilink.none_sdcard");
        DeviceUtils.setFormatSDcard("NOSD01", listener);
        assertEquals("格式化SD卡失败", answer(-1));
    }
}
