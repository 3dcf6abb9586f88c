/*
 * Plays camera CAM001, live and replayed, into a LinearLayout under Robolectric and waits until
 * the OpenGLDrawer's YuvRenderer has a 320x240 frame. Login, the event queue and await come from
 * CameraTestBase, and each test logs in before playing. Stopping must leave slot 0 of
 * ImageDrawerManager empty.
 */
package com.example.mirelia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Live and replayed pictures on their way to the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayPictureTest extends CameraTestBase {
    private final LinearLayout layout = new LinearLayout(app);

    /** The renderer of the drawer in the layout, once a decoded frame has reached it. */
    private YuvRenderer awaitPicture() throws InterruptedException {
        // Playing puts the drawer in as the layout's first child and also registers it in slot 0
        // of ImageDrawerManager.
        OpenGLDrawer drawer = (OpenGLDrawer) layout.getChildAt(0);
        assertSame(ImageDrawerManager.Instant().m_ImageDrawer[0], drawer);
        // m_render is read by reflection; frameWidth stays 0 until a decoded frame reaches the
        // renderer from another thread, so it is polled every 20 ms for up to 10 s.
        YuvRenderer render = ReflectionHelpers.getField(drawer, "m_render");
        for (long deadline = System.currentTimeMillis() + 10000; render.frameWidth == 0 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
        }
        assertEquals(320, render.frameWidth);
        assertEquals(240, render.frameHeight);
        return render;
    }

    @Test
    public void startPlayDrawsTheCameraPicture() throws Exception {
        login("CAM001", "pass1");
        DeviceUtils.startPlay("CAM001", layout, false, app);
        awaitPicture();
        for (long deadline = System.currentTimeMillis() + 10000; ; ) { // the drawer's timer runs on the main looper
            shadowOf(Looper.getMainLooper()).idle();
            // Events are taken 20 ms at a time between idles, and all but the playing event are
            // dropped.
            TestEvent e = events.poll(20, TimeUnit.MILLISECONDS);
            if (e != null && e.get_string().equals("com.auvilink.playing"))
                break;
            if (System.currentTimeMillis() > deadline)
                fail("no com.auvilink.playing");
        }
        // The drawer is kept before stopping because stopPlay empties the slot; its timer must be
        // null afterwards.
        OpenGLDrawer drawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
        DeviceUtils.stopPlay("CAM001");
        assertNull(drawer.m_timer);
        assertNull(ImageDrawerManager.Instant().m_ImageDrawer[0]);
    }

    @Test
    public void replayDrawsTheRecordedPicture() throws Exception {
        login("CAM001", "pass1");
        // Yesterday in UTC, so every recording of that day has ended before the search.
        LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        DeviceUtils.searchReplayData("CAM001", day.getYear(), day.getMonthValue(), day.getDayOfMonth());
        await("com.auvilink.getreplay.success");
        DeviceUtils.startReplay("CAM001", layout, app);
        // findReplayHandle takes seconds of the day: 12 * 3600 + 35 * 60 = 45300, which is
        // 12:35:00 and must lie inside a file the search returned.
        DeviceUtils.replayPlay("CAM001", CameraManager.findReplayHandle(12 * 3600 + 35 * 60),
                day.getYear(), day.getMonthValue(), day.getDayOfMonth(), 12, 35, 0);
        awaitPicture();
        DeviceUtils.stopReplay("CAM001");
        assertNull(ImageDrawerManager.Instant().m_ImageDrawer[0]);
    }
}
