/*
 * Stand-in for the camera's encoders and the SDK's G.711 codec (part of the p2ptransdk stand-in):
 * the camera's picture as a short H.264 clip made with JCodec, its sound as a G.711 tone, and
 * G.711 A-law (type 0) / mu-law (type 1) both ways.
 */
package p2ptran.sdk;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

final class Media {
    static final int WIDTH = 320;
    static final int HEIGHT = 240;
    static final int FPS = 15;
    /** One audio frame: 40 ms at 8 kHz, one G.711 byte a sample. */
    static final int AUDIO_BYTES = 320;

    private static byte[][] clip;
    private static boolean[] keys;

    /** Two seconds of picture, a key frame (SPS, PPS, IDR) every second; played in a loop. */
    static synchronized byte[] videoFrame(int index) {
        if (clip == null) {
            encodeClip();
        }
        return clip[index % clip.length];
    }

    static synchronized boolean isKeyFrame(int index) {
        return keys[index % keys.length];
    }

    private static void encodeClip() {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(FPS);
        clip = new byte[2 * FPS][];
        keys = new boolean[clip.length];
        for (int i = 0; i < clip.length; i++) {
            // diagonal stripes moving 8 pixels a frame on grey; planes are signed (value - 128)
            Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
            byte[] y = picture.getPlaneData(0);
            for (int row = 0; row < HEIGHT; row++) {
                for (int col = 0; col < WIDTH; col++) {
                    y[row * WIDTH + col] = (byte) (16 + (col + row + 8 * i) % 220 - 128);
                }
            }
            VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, ByteBuffer.allocate(WIDTH * HEIGHT * 2));
            ByteBuffer data = frame.getData();
            clip[i] = new byte[data.remaining()];
            data.get(clip[i]);
            keys[i] = frame.isKeyFrame();
        }
    }

    /** 40 ms of a 500 Hz tone (a whole number of periods, so every frame is the same). */
    static byte[] tone(int law) {
        byte[] out = new byte[AUDIO_BYTES];
        for (int i = 0; i < out.length; i++) {
            out[i] = encode(law, (short) (8000 * Math.sin(2 * Math.PI * 500 * i / 8000)));
        }
        return out;
    }

    static byte encode(int law, short sample) {
        int pcm = sample;
        if (law == 1) {
            int sign = (pcm >> 8) & 0x80;
            if (sign != 0) {
                pcm = -pcm;
            }
            pcm = Math.min(pcm, 32635) + 0x84;
            int exponent = 31 - Integer.numberOfLeadingZeros(pcm >> 7);
            return (byte) ~(sign | exponent << 4 | (pcm >> (exponent + 3)) & 0x0f);
        }
        int sign = pcm >= 0 ? 0x80 : 0;
        if (sign == 0) {
            pcm = -pcm - 1;
        }
        pcm = Math.min(pcm, 32635);
        int exponent = pcm < 256 ? 0 : 32 - Integer.numberOfLeadingZeros(pcm >> 8);
        int mantissa = (pcm >> (exponent == 0 ? 4 : exponent + 3)) & 0x0f;
        return (byte) ((exponent << 4 | mantissa) ^ (sign ^ 0x55));
    }

    static short decode(int law, byte code) {
        if (law == 1) {
            int u = ~code & 0xff;
            int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
            return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
        }
        int a = (code ^ 0x55) & 0xff;
        int t = (a & 0x0f) << 4;
        int segment = (a & 0x70) >> 4;
        t = segment == 0 ? t + 8 : (t + 0x108) << (segment - 1);
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    /** G.711 bytes to 16-bit little-endian PCM, twice the length. */
    static byte[] toPcm(int law, byte[] data, int offset, int length) {
        byte[] pcm = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            short s = decode(law, data[offset + i]);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private Media() {
    }
}
