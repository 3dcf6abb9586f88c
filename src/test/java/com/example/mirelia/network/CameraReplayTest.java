package com.example.mirelia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.example.mirelia.network.entity.FileItem;
import com.example.mirelia.network.entity.ReplayFileList;
import com.example.mirelia.network.entity.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraReplayTest extends CameraTestBase {
    private static final String ID = "CAM001";

    /** The replay position of the next seek event (the player reports once a second of its clock), or null. */
    private int[] nextSeek(long waitMillis) throws InterruptedException {
        events.clear();
        for (long deadline = System.currentTimeMillis() + waitMillis; System.currentTimeMillis() < deadline; ) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
            TestEvent e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e != null && e.get_string().equals("com.auvilink.replay.seek")) {
                int[] time = new int[7];
                DeviceUtils.hl2TimeArray(e.get_bundle().getInt("highTime"), e.get_bundle().getInt("lowTime"), time);
                return time;
            }
        }
        return null;
    }

    /** After the frames already sent are drained, no seek event comes. */
    private void assertStill() throws InterruptedException {
        Thread.sleep(300);
        assertNull(nextSeek(500));
    }

    @Test
    public void searchReplayDataListsADayAndReplayPlaysOne() throws Exception {
        login(ID, "pass1");
        LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        int y = day.getYear(), m = day.getMonthValue(), d = day.getDayOfMonth();
        DeviceUtils.searchReplayData(ID, y, m, d);
        await("com.auvilink.getreplay.success");
        SearchResult result = ReplayFileList.Instant().GetSearchResult();
        assertEquals(ID, result.strDeviceID);
        assertEquals(3, result.fileItem.size());
        FileItem second = result.fileItem.get(1);
        assertEquals(d, second.fileBeginTime.day);
        assertEquals(12, second.fileBeginTime.hour);
        assertEquals(40, second.fileEndTime.minute);
        int[] handle = CameraManager.findReplayHandle(12 * 3600 + 35 * 60);
        assertSame(second.fileHandler, handle);
        assertNull(CameraManager.findReplayHandle(10 * 3600));

        DeviceUtils.startReplay(ID, new LinearLayout(app), app);
        DeviceUtils.replayPlay(ID, handle, y, m, d, 12, 35, 0);
        int[] at = nextSeek(10000);
        assertEquals(12, at[3]);
        assertEquals(35, at[4]);
        for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline
                && !ImageDrawerManager.Instant().m_ImageDrawer[0].isPlaying(); ) {
            Thread.sleep(20);
        }
        assertTrue(ImageDrawerManager.Instant().m_ImageDrawer[0].isPlaying());

        DeviceUtils.replayPause(ID);
        assertStill();
        // a null handle goes on where the pause left off
        DeviceUtils.replayPlay(ID, null, y, m, d, 12, 35, 0);
        at = nextSeek(10000);
        assertEquals(35, at[4]);
        DeviceUtils.replayStop(ID);
        assertStill();
        DeviceUtils.replayPlay(ID, null, y, m, d, 12, 35, 0);
        assertStill();
        DeviceUtils.stopReplay(ID);
    }
}
