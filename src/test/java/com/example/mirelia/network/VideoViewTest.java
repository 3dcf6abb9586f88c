/*
 * Checks OpenGLDrawer's JPEG snapshots under Robolectric with external storage mounted. A frame
 * fed through ImageDrawerManager must be written under the requested name at its own size, and
 * nothing may be written without a frame, a bit name or mounted storage. All files go below
 * Environment.getExternalStorageDirectory().
 */
package com.example.mirelia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    private static File stored(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private static byte[] grey(int w, int h) {
        // The size of a 4:2:0 YUV frame is w * h luma bytes plus half that again of chroma: 64 *
        // 48 * 3 / 2 = 4608 bytes, all set to 128.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        return frame;
    }

    @Test
    public void snapshotWritesTheCurrentFrameAsJpeg() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageDrawerManager.Instant().CreateAllDrawer(RuntimeEnvironment.getApplication());
        ImageDrawerManager.Instant().OnImageData(grey(64, 48), 64, 48, 0, 64 * 48 * 3 / 2);

        // saveImg asks the drawer in slot 0, which already has a frame, for snap/a.jpg; the
        // capture flag is false again once the file is written.
        DeviceUtils.saveImg("snap", "a");
        OpenGLDrawer drawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
        assertFalse(drawer.isM_bCapture());
        // imageShort writes the same frame at once, with the directory, name and extension given
        // separately.
        drawer.imageShort("/snap/", "c", ".jpg");
        assertEquals(48, BitmapFactory.decodeFile(stored("snap/c.jpg").getPath()).getHeight());
        Bitmap picture = BitmapFactory.decodeFile(stored("snap/a.jpg").getPath());
        assertEquals(64, picture.getWidth());
        assertEquals(48, picture.getHeight());
        assertEquals(130, Color.green(picture.getPixel(10, 10)), 3); // Y, U, V 128: grey 130

        drawer.setUuid("CAM1");
        // With a uuid set, setSaveBmp(true) writes CamStore/device/<uuid>.jpg.
        drawer.setSaveBmp(true);
        assertEquals(48, BitmapFactory.decodeFile(stored("CamStore/device/CAM1.jpg").getPath()).getHeight());
    }

    @Test
    public void snapshotWritesNothingWithoutNameFrameOrStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh drawer outside ImageDrawerManager, so it has drawn no frame yet.
        OpenGLDrawer drawer = new OpenGLDrawer(RuntimeEnvironment.getApplication());
        drawer.setFileName("snap");
        drawer.setBitName("b");
        // Each setM_bCapture(true) asks for a snapshot of the last frame drawn.
        drawer.setM_bCapture(true); // no frame yet
        drawer.DrawYUV(null, 64, 48, 0);
        drawer.setM_bCapture(true); // a null buffer is no frame
        assertFalse(stored("snap").exists());

        drawer.DrawYUV(grey(64, 48), 64, 48, 64 * 48 * 3 / 2);
        drawer.setBitName("");
        drawer.setM_bCapture(true);
        assertFalse(stored("snap").exists());

        // Removed storage blocks the write even though a frame and a name are present; after
        // mounting again, the same request writes snap/b.jpg.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        drawer.setBitName("b");
        drawer.setM_bCapture(true);
        assertFalse(stored("snap").exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        drawer.setM_bCapture(true);
        assertTrue(stored("snap/b.jpg").exists());
    }
}
