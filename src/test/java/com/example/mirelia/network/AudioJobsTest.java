/*
 * Exercises two-way audio through DeviceUtils and AudioProcessor under Robolectric. play() logs in
 * and starts live view while a ShadowAudioTrack listener collects every PCM buffer the app writes,
 * and rms turns those buffers into levels the tests can compare. The first test checks that
 * playback starts and stops with startAudio and stopAudio. The second drives processNearend
 * directly to compare its gain modes with noise suppression alone. The third feeds a synthetic
 * microphone through ShadowAudioRecord and reads back what the camera heard. waitFor polls a
 * condition for up to 10 s so that audio delivered on other threads can catch up before the
 * assertions run.
 */
package com.example.mirelia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import audio.nsm.audionsmsdk;
import p2ptran.sdk.Camera;

/** The camera's sound played (job 5) and the microphone sent to the camera (job 6), through AudioProcessor. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest extends CameraTestBase {
    /** What the app's AudioTracks were given. */
    private final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();

    /**
     * The listener is registered before login so that no buffer written after playback starts is
     * missed. The listener may run on another thread while the test reads played, which is why
     * played is a CopyOnWriteArrayList.
     */
    private void play() throws InterruptedException {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        login("CAM001", "pass1");
        DeviceUtils.startPlay("CAM001", new LinearLayout(app), false, app);
    }

    /**
     * Computes the RMS of 16-bit little-endian PCM between byte offsets from and to, skipping a
     * trailing odd byte. For example, a sine of amplitude 8000 gives 8000/√2 ≈ 5657. The divisor
     * (to - from)/2 uses integer division, so a range under 2 bytes gives NaN or infinity.
     */
    private static double rms(byte[] pcm, int from, int to) {
        double sum = 0;
        for (int i = from; i + 1 < to; i += 2) {
            // The low byte is masked to 0..255 and the high byte keeps its sign through the shift;
            // the short cast then restores the signed 16-bit value.
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) s * s;
        }
        return Math.sqrt(sum / ((to - from) / 2));
    }

    /**
     * Returns quietly on timeout; callers assert the same condition afterwards so that a failure
     * carries a message.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
        }
    }

    @Test
    public void startAudioPlaysTheCameraSoundUntilStopAudio() throws Exception {
        play();
        DeviceUtils.startAudio();
        waitFor(() -> played.size() >= 10);
        assertTrue("frames played: " + played.size(), played.size() >= 10);
        byte[] last = played.get(played.size() - 1);
        // the camera's 500 Hz tone of amplitude 8000, G.711 decoded
        assertEquals(640, last.length);
        // A sine's RMS is its amplitude/√2, about 5657 here; the 300 margin allows for G.711
        // quantisation error.
        assertEquals(8000 / Math.sqrt(2), rms(last, 0, 640), 300);

        DeviceUtils.stopAudio();
        // Frames already queued may still arrive, so the count is taken only after 100 ms, and it
        // must then stay flat for 300 ms.
        Thread.sleep(100);
        int count = played.size();
        Thread.sleep(300);
        assertEquals(count, played.size());
        DeviceUtils.stopPlay("CAM001");
    }

    /** Gain control lifts a quiet microphone: mode 2 above the raw sound, mode 3 above noise suppression alone. */
    @Test
    public void nearEndGainControlLiftsAQuietMicrophone() {
        // Mode 2 is measured against the raw microphone, and mode 3 against a separate audionsmsdk
        // instance that only suppresses noise on the same input.
        AudioProcessor.init(1, "");
        int noiseOnly = audionsmsdk.create(8000);
        byte[] mic = new byte[640], in = new byte[640], out = new byte[640], reference = new byte[640];
        for (int mode = 2; mode <= 3; mode++) {
            AudioProcessor.nearendMode = mode;
            double raw = 0, processed = 0, suppressed = 0;
            // t keeps running across frames so the 1 kHz carrier, modulated at 3 Hz, stays
            // continuous over 100 frames of 320 samples, which is 4 s at 8 kHz.
            for (int f = 0, t = 0; f < 100; f++) {
                for (int i = 0; i < 640; i += 2, t++) {
                    short s = (short) (1000 * Math.sin(2 * Math.PI * 3 * t / 8000) * Math.sin(2 * Math.PI * 1000 * t / 8000));
                    mic[i] = (byte) s;
                    mic[i + 1] = (byte) (s >> 8);
                }
                // processNearend gets its own copy in case it changes its input, while mic goes
                // unchanged to the noise-only instance.
                System.arraycopy(mic, 0, in, 0, 640);
                AudioProcessor.processNearend(in, out, 640);
                audionsmsdk.process(noiseOnly, mic, reference, 640);
                raw += rms(mic, 0, 640);
                processed += rms(out, 0, 640);
                suppressed += rms(reference, 0, 640);
            }
            assertTrue("mode " + mode + ": " + processed, mode == 2 ? processed > 1.5 * raw : processed > 2 * suppressed);
        }
        // nearendMode is static, so it is set back to 3 for the tests that follow.
        AudioProcessor.nearendMode = 3;
        audionsmsdk.delete(noiseOnly);
        AudioProcessor.release();
    }

    @Test
    public void startRecordTalksToTheCameraWhileItsSoundPlaysUntilStopRecord() throws Exception {
        // The source is installed before play() so that every AudioRecord the app opens reads this
        // tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long t;

            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, t++) {
                    // a 1 kHz tone in 3 Hz syllables (a steady tone is what noise suppression removes)
                    short s = (short) (4000 * Math.sin(2 * Math.PI * 3 * t / 8000) * Math.sin(2 * Math.PI * 1000 * t / 8000));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
        play();
        Camera camera = Camera.find("CAM001");
        // Only bytes that arrive after this point count as sent after startRecord.
        int before = camera.heard().length;
        waitFor(() -> played.size() >= 5);
        DeviceUtils.startRecord("CAM001");
        int playedBefore = played.size();
        // far-end frames keep being played while the near end is processed against them
        waitFor(() -> camera.heard().length >= before + 16000 && played.size() >= playedBefore + 10);
        byte[] heard = camera.heard();
        assertTrue("heard " + (heard.length - before), heard.length >= before + 16000);
        assertTrue("played while talking: " + (played.size() - playedBefore), played.size() >= playedBefore + 10);
        // The RMS of the last 8000 bytes (4000 samples) must exceed 500, which shows the tone
        // survived processing instead of being suppressed.
        assertTrue("level " + rms(heard, heard.length - 8000, heard.length), rms(heard, heard.length - 8000, heard.length) > 500);
        AudioProcessor.farendMode = 2; // gain control lifts the camera's sound while talking
        int from = played.size();
        waitFor(() -> played.size() >= from + 20);
        // farendMode is reset straight away because the static setting would otherwise carry into
        // later tests.
        AudioProcessor.farendMode = 1;
        // Frame from + 19 is the twentieth frame played after the switch; an RMS above 8000 means
        // the camera's tone, about 5657 unprocessed, was boosted.
        assertTrue("level " + rms(played.get(from + 19), 0, 640), rms(played.get(from + 19), 0, 640) > 8000);

        DeviceUtils.stopRecord("CAM001");
        int length = camera.heard().length;
        // After stopRecord, no further bytes may reach the camera within 200 ms.
        Thread.sleep(200);
        assertEquals(length, camera.heard().length);
        DeviceUtils.stopPlay("CAM001");
    }
}
