/*
 * Checks that live video is decoded and brightness-adjusted, and that recording it produces a
 * readable MP4. Overriding dataCallback makes CameraTestBase start CameraManager with a callback
 * that averages each decoded frame's first width×height bytes into lumas, which lumaAfter drains.
 * The MP4 test reads its file back with jcodec.
 */
package com.example.mirelia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.LinearLayout;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Live video as the app records it and tunes it. */
@RunWith(RobolectricTestRunner.class)
public class CameraLiveTest extends CameraTestBase {
    private final BlockingQueue<Integer> lumas = new LinkedBlockingQueue<Integer>();

    @Override
    DataCallback dataCallback() {
        return new DataCallback() {
            public int OnImageData(byte[] data, int width, int height, int userId, int length) {
                long sum = 0;
                // Only the first width×height bytes are summed, one byte per pixel, so the average
                // stays on a 0..255 scale.
                for (int i = 0; i < width * height; i++) {
                    sum += data[i] & 0xff;
                }
                lumas.add((int) (sum / (width * height)));
                return 0;
            }

            public int OnAudioData(byte[] data, int length, int userId) {
                return 0;
            }
        };
    }

    private void play() throws InterruptedException {
        login("CAM001", "pass1");
        DeviceUtils.startPlay("CAM001", new LinearLayout(app), false, app);
    }

    /** The mean Y of the third frame decoded after the offset is set. */
    private int lumaAfter(int offSet) throws InterruptedException {
        DeviceUtils.setLightOffSet("CAM001", offSet);
        lumas.clear();
        // The first two frames after the change may have been decoded before it took effect, so
        // they are dropped.
        for (int i = 0; i < 2; i++) {
            lumas.poll(10, TimeUnit.SECONDS);
        }
        // A 10 s timeout returns null, and unboxing that null into int fails the test with a
        // NullPointerException.
        return lumas.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void setLightOffSetBrightensTheDecodedPicture() throws Exception {
        play();
        int plain = lumaAfter(0);
        int brighter = lumaAfter(3);
        // The margin of 20 on a 0..255 mean keeps small frame-to-frame variation from passing the
        // check.
        assertTrue(plain + " -> " + brighter, brighter > plain + 20);
        DeviceUtils.stopPlay("CAM001");
    }

    @Test
    public void startSaveMp4VideoWritesAPlayableFile() throws Exception {
        play();
        DeviceUtils.startSaveMp4Video("CAM001", "CamStore", "clip");
        File file = new File(Environment.getExternalStorageDirectory(), "CamStore/clip.mp4");
        // Waits until the file reaches about 30 KB, or 10 s have passed, so it holds more than a
        // few frames.
        for (long deadline = System.currentTimeMillis() + 10000; file.length() < 30000 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(50);
        }
        DeviceUtils.stopSaveMp4Video("CAM001");
        DeviceUtils.stopPlay("CAM001");

        DemuxerTrack video = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file)).getVideoTrack();
        assertEquals(320, video.getMeta().getVideoCodecMeta().getSize().getWidth());
        // The first frame must be a key frame so the file can be decoded from its start.
        assertTrue(video.nextFrame().isKeyFrame());
        int frames = 1;
        while (video.nextFrame() != null) {
            frames++;
        }
        assertTrue("frames: " + frames, frames > 10);
    }
}
