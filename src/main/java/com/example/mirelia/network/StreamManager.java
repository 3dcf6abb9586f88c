/*
 * A process-wide singleton that owns a decoder, two assemblers and a frame queue for incoming
 * video packets. depacketize hands each packet straight to VideoDecoder2. init creates only the
 * objects that are missing, so repeated calls keep existing ones, and it must run before
 * depacketize. release frees the decoder, timer, callback queue and debug file. The two assemblers
 * are kept and reused by the next init.
 */
package com.example.mirelia.network;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;

public class StreamManager {
	private static final String TAG = StreamManager.class.getSimpleName();
	private static final long timeoutMs = 20;
	private static StreamManager instance;
	private VideoDecoder2 decoder = null;
	private RtpFrameAssembler frameSink;
	private NaluAssembler assembler;
	private Timer timer = null;
	private Queue<byte[]> frameQueue = null;
	private RandomAccessFile debugFile = null;
	private long startTime;
	private long lastFrameTime;
	private FrameQueue mediaCallbacks;
	
	/**
	 * Locking on the class ensures that concurrent first calls create only one instance.
	 */
	public static StreamManager getInstance() {
		synchronized (StreamManager.class) {
			if (instance == null) {
				instance = new StreamManager();
			}

			return instance;
		}
	}

	public void init() {
		if (frameQueue == null) {
			frameQueue = new ArrayBlockingQueue<byte[]>(3000);
		}

		if (decoder == null) {
			decoder = new VideoDecoder2();
		}

		if (frameSink == null) {
			frameSink = new RtpFrameAssembler();
		}

		if (assembler == null) {
			assembler = new NaluAssembler();
		}

		if (mediaCallbacks == null) {
			mediaCallbacks = new FrameQueue();
		}
	}

	public void release() {
		if (decoder != null) {
			decoder.release();
			decoder = null;
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (mediaCallbacks != null) {
			mediaCallbacks.reset();
			mediaCallbacks = null;
		}

		if (frameQueue != null) {
			frameQueue = null;
		}

		try {
			if (debugFile != null) {
				debugFile.close();
				debugFile = null;
			}
		} catch (IOException e) {
			log(e);
			e.printStackTrace();
		}
	}

	/**
	 * Logs the frame's fields before the check. frameEnd is printed as naluNum and frameStart as
	 * vseqNum.
	 */
	private boolean isIdrFrame(FrameData frame) {
		FrameType type = frame.getType();
		log("---->type = " + type + ", len = " + frame.getLength()
				+ ", naluNum = " + frame.getFrameEnd() + ", vseqNum = "
				+ frame.getFrameStart());

		if (frame.getType() == FrameType.TYPE_IDR) {
			return true;
		} else {
			return false;
		}
	}

	private boolean waitingKeyFrame = false;

	/**
	 * The result comes entirely from VideoDecoder2.decodeFrame. decoder is null until init runs
	 * and again after release.
	 */
	public ByteBuffer depacketize(byte[] rtpPack, int len) {
		
		return decoder.decodeFrame(rtpPack,len);
	}

	/**
	 * The first call after startup or release deletes any file at the path and opens a new one,
	 * and later calls append to it. On an IOException the error is logged and that data is not
	 * written.
	 */
	private void dumpToFile(byte[] data, int len) {
		try {
			if (debugFile == null) {
				String path = "/sdcard/out2.h264";
				File file = new File(path);
				file.delete();
				log("delete " + file.getName());
				debugFile = new RandomAccessFile(path, "rw");
			}

			if (debugFile != null) {
				debugFile.write(data, 0, len);
			}
		} catch (IOException e) {
			log(e);
			e.printStackTrace();
		}
	}

	private void log(Object o) {
		Log.d(TAG, "" + o);
	}
}
