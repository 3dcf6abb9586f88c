/*
 * Pulls decoded pictures from a frame decoder handle on its own thread and passes each one to the
 * DataCallback. The handle is owned elsewhere: start receives it, and stop must end the thread
 * before the owner deletes the handle.
 */
package com.example.mirelia.network;

import p2ptran.sdk.p2ptransdk;

public class VideoDecoder implements Runnable {
	private int decodeFrame() {
		int[] width = new int[1];
		int[] height = new int[1];
		// width and height are one-element arrays that readFrame fills in.
		int size = readFrame(yuvBuffer, width, height);
		if (size > 0) {
			// yuvBuffer is reused for every picture, so the callback must finish with it before
			// returning.
			callback.OnImageData(yuvBuffer, width[0], height[0], 100, size);
			return 1;
		}
		
		return 0;
	}
	
	public int readFrame(byte[] data, int[] nWidth, int[] nHeight) {
		if (decoderHandle == 0) return 0;
		
		int size = p2ptransdk.P2PGetResultHeaderLength(decoderHandle);
		if (size <= 0) return 0;
		resultBuffer.reset();
		p2ptransdk.P2PGetResultHeader(decoderHandle, resultBuffer.buffer, size);
		int version = resultBuffer.readShort();
		int type = resultBuffer.readShort();
		int headerLength = resultBuffer.readInt();
		int headerVersion = resultBuffer.readInt();
		// The header holds 12 common bytes, then an int that is skipped, then width, height and
		// the data length.
		resultBuffer.readInt();
		int width = resultBuffer.readInt();
		int height = resultBuffer.readInt();
		nWidth[0] = width;
		nHeight[0] = height;
		int nDataLen = resultBuffer.readInt();
		// Only accept complete YUV420 frames
		if (nDataLen != (width * height * 3 / 2)) {
			return 0;
		}
				
		p2ptransdk.P2PGetResultByteData(decoderHandle, data, nDataLen);
		p2ptransdk.P2PReleaseResultData(decoderHandle);
		
		return nDataLen;
	}
	
	public int flush() {
		return 0;
	}
	
	public int reset(){
		return 0;
	}
	
	@Override
	public void run() {
		while (!stopRequested) {
			int nActionCount = decodeFrame();

			if (nActionCount <= 0) {
				try { Thread.sleep(10);
				} catch (InterruptedException ie) {}
			}
		}
		
		/*
		 * Decode thread exit
		 */
		threadRunning = false;
	}
	
	private byte[] yuvBuffer = new byte[StreamPlayer2.YUV_1080P_SIZE];
	private int decoderHandle = 0;
	private PacketReader resultBuffer = new PacketReader(2048);
	private volatile boolean threadRunning = false;
	private volatile boolean stopRequested = true;
	private Thread thread = null;
	private DataCallback callback = null;
	
	
	public int start(int hVideoDecoder, DataCallback notify) {
		callback = notify;
		decoderHandle = hVideoDecoder;
		
		threadRunning = true;
		stopRequested = false;
		thread = new Thread(this);
		thread.start();
		
		return 0;
	}
	
	/**
	 * Returns at once if the decoder was never started or is already stopped, since stopRequested
	 * starts out true.
	 */
	public int stop() {
		if (stopRequested) return 0;
		stopRequested = true;
		try {
			thread.join();
			while (threadRunning)
				Thread.sleep(10);
		} catch (InterruptedException ie) {}
				
		return 0;
	}
}
