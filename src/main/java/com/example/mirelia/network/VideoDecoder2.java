/*
 * Wraps an Android MediaCodec H.264 decoder, configured for 640x480 with no output Surface and
 * started in the constructor. Frames can take one of two paths. In the first, queueFrame fills
 * input buffers while a timer started by startTimer releases one decoded buffer every 50 ms;
 * pendingFrames counts input minus output. In the second, decodeFrame feeds one packet, polls once
 * and returns a copy of any decoded frame. release stops the codec and sets it to null, so no
 * other method may be called afterwards.
 */
package com.example.mirelia.network;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class VideoDecoder2 {

    private static final String TAG = VideoDecoder2.class.getSimpleName();

    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;

    private MediaCodec codec;
    private Surface surface;
    private ByteBuffer buffer;
    private SimpleDateFormat dateFormat;

    private RtpFrameAssembler frameSink;
    private Timer timer = null;

    public VideoDecoder2() {
        String mtype = MediaFormat.MIMETYPE_VIDEO_AVC;
        try {
            codec = MediaCodec.createDecoderByType(mtype);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String decodeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        int videoWidth = 640;
        int videoHeight = 480;

        MediaFormat format = MediaFormat.createVideoFormat(decodeType, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        Log.d("xm", "________+++++++________");
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        // Flags 0 configures for decoding; the null Surface keeps decoded output in ByteBuffers.
        codec.configure(format, null, null, 0);
        codec.start();
        bufferInfo = new MediaCodec.BufferInfo();
        // The arrays are fetched once after start; queueFrame indexes inputBuffers with the index
        // that dequeueInputBuffer returns.
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
                Locale.CHINA);
    }

    public void release() {
        // The timer is cancelled before the codec is stopped, so no further decode task is
        // scheduled against a released codec.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        pendingFrames = 0;
        codec.stop();
        codec.release();
        codec = null;
    }

    private class DecodeTask extends TimerTask {
        public DecodeTask() {
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();

            // With a 50 ms period, a gap over 55 ms means the tick ran more than 5 ms late. The
            // first tick is not checked because lastTimerTime is still 0.
            if (lastTimerTime != 0 && (currentTime - lastTimerTime) > 55) {
                logMessage("timer error " + (currentTime - lastTimerTime));
            }

            lastTimerTime = currentTime;

            // Waits at most 5 microseconds, so a tick with nothing decoded lands in
            // INFO_TRY_AGAIN_LATER and does nothing.
            int outIndex = codec.dequeueOutputBuffer(bufferInfo, 5);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    logMessage("MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                    break;

                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    logMessage("INFO_OUTPUT_FORMAT_CHANGED");
                    break;

                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;

                default:
                    if (outIndex >= 0) {
                        // Passing true hands the buffer back to the codec. pendingFrames drops by
                        // one, matching the increment in queueFrame.
                        codec.releaseOutputBuffer(outIndex, true);
                        pendingFrames--;
                    }
                    break;
            }
        }
    }

    private long lastTimerTime = 0;
    private long lastInputTime = 0;

    private long pendingFrames = 0;

    public void startTimer() {
        // Schedules only once; a repeated call while the timer exists does nothing. The first tick
        // runs at once.
        if (timer == null) {
            timer = new Timer();
            DecodeTask task = new DecodeTask();
            timer.schedule(task, 0, 50);
        }
    }

    public void queueFrame(FrameData f) {
        // A timeout of -1 blocks until the codec frees an input buffer, so the caller stalls if
        // output is not being drained.
        int inputIndex = codec.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            long currentTime = System.currentTimeMillis();

            lastInputTime = currentTime;
            pendingFrames++;

            ByteBuffer buffer = inputBuffers[inputIndex];
            buffer.clear();
            // The whole frame from offset 0 is queued with presentation time 0 and no flags. Its
            // length must fit the buffer's capacity, or put throws BufferOverflowException.
            buffer.put(f.getData(), 0, f.getLength());
            codec.queueInputBuffer(inputIndex, 0, f.getLength(), 0, 0);
        } else {
            logMessage("dequeueInputBuffer error " + pendingFrames);
        }
    }

    public ByteBuffer decodeFrame(byte[] data, int len) {
        final long kTimeOutUs = 40; // 40 us timeout.
        int inputBufIndex;

        // Waits at most 40 microseconds. If no input buffer is free, the packet is dropped, but
        // the output poll below still runs.
        inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);
        if (inputBufIndex >= 0) {
            // Fill input buffer for MediaCodec, skipping the 28-byte header.
            ByteBuffer dstBuf = inputBuffers[inputBufIndex];

            dstBuf.clear();
            // len must be at least 28; for example, a 1028-byte packet queues 1000 payload bytes.
            dstBuf.put(data, 28, len - 28);

            codec.queueInputBuffer(inputBufIndex, 0, len - 28, 0, 0);
        }

        // A timeout of 0 polls without waiting. A returned frame may therefore come from an
        // earlier packet, and each call yields at most one frame.
        int res = codec.dequeueOutputBuffer(bufferInfo, 0);

        switch (res) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                logMessage("MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                break;

            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                logMessage("INFO_OUTPUT_FORMAT_CHANGED");
                break;

            case MediaCodec.INFO_TRY_AGAIN_LATER:
                logMessage("INFO_TRY_AGAIN_LATER");
                break;

            default:
                if (res >= 0) {
                    logMessage(System.currentTimeMillis());
                    // Fetched again because the array can change after
                    // INFO_OUTPUT_BUFFERS_CHANGED, which this method only logs.
                    outputBuffers = codec.getOutputBuffers();
                    ByteBuffer outBuf = outputBuffers[res];
                    int outbuffLen = outBuf.capacity();
                    Log.d(TAG, "" + outbuffLen);
                    // Copied out first: a released buffer belongs to the codec again.
                    ByteBuffer frame = ByteBuffer.allocate(outBuf.remaining());
                    frame.put(outBuf);
                    // flip sets the limit to the copied size and the position to 0, so the caller
                    // reads from the start.
                    frame.flip();
                    codec.releaseOutputBuffer(res, true);
                    logMessage(System.currentTimeMillis());
                    return frame;
                } else {
                    codec.releaseOutputBuffer(res, true);
                }
                break;
        }
        // null means no decoded frame was ready on this call.
        return null;
    }

    private void logMessage(Object o) {
        Log.d(TAG, "" + o);
    }
}
