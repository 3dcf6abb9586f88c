/*
 * Plays a live stream. start creates video and audio decoders and a session on the reader opened
 * by openReader. A worker thread then takes each frame from the reader and hands video frames to
 * the video decoder handle and audio frames to the audio decoder, whose output goes to the
 * DataCallback. Decoded pictures are fetched by a separate VideoDecoder thread, and a separate
 * AudioReceiver runs its own session on another channel. The call order is openReader, start,
 * stop, closeReader. MP4 recording can be switched on and off while frames flow.
 */
package com.example.mirelia.network;

import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

import p2ptran.sdk.p2ptransdk;

public class StreamPlayer2 implements Runnable{
	/**
	 * Passed as the session's last argument when start runs, so changing it later affects only the
	 * next start.
	 */
	private int liveBuffSize = 100;
	
	public int getLiveBuffSize() {
		return liveBuffSize;
	}

	public void setLiveBuffSize(int liveBuffSize) {
		this.liveBuffSize = liveBuffSize;
	}
	
	StreamManager manager;
	
	/**
	 * Makes sure the shared StreamManager exists.
	 */
	public StreamPlayer2() {
		needKeyFrame = true;
		session = 0;
		client = 0;
		reader = 0;
		manager = StreamManager.getInstance();
		manager.init();
	}
	
	private static final String TAG = "StreamItem";
	/**
	 * 1920 * 1080 * 3 / 2, which is one YUV420 picture at 1080p. PIXELS_1080P is 1920 * 1080.
	 */
	public static final int YUV_1080P_SIZE = 3110400;
	public static final int PIXELS_1080P = 2073600;
	
	private void log(Object o) {
		Log.d(TAG, "" + o);
	}
	
	private byte[] yuvBuffer = new byte[YUV_1080P_SIZE];
	private TestEvent event;
	private Bundle bundle;
	
	public class YuvFrame {
		public int[] pixels = new int[YUV_1080P_SIZE];
		public int width;
		public int height;
	}
	
	private int offset = 0;
	
	/**
	 * Read on every video frame and passed to the decoder through P2PSetYOffset, so a change takes
	 * effect from the next frame.
	 */
	public void setOffset(int nOffset) {
		offset = nOffset;
	}
	
	/**
	 * Returns 1 whenever a frame was taken, including dropped ones, and 0 only when the reader is
	 * empty.
	 */
	private int decodeNextFrame() {
		int frame = p2ptransdk.P2PReaderGetFrame(reader);
		if (frame == 0) return 0;

		int rateLength = p2ptransdk.P2PFrameGetLength(frame);
		FlowRateMonitor.getInstance().addFlow(rateLength);
		int frameCount = p2ptransdk.P2PReaderGetSize(reader);
		
		Log.d(TAG, "nOffset:" + offset);
		int length = p2ptransdk.P2PFrameGetLength(frame);
		frameBuffer.reset();
		p2ptransdk.P2PFrameGetData(frame, frameBuffer.buffer, length);
		int version = frameBuffer.readShort();
		int type = frameBuffer.readShort();
		int headerLength = frameBuffer.readInt();
		int headerVersion = frameBuffer.readInt();
		
		switch (type) {
		case 1: // video
			// With 30 or more frames waiting, the video frame is dropped and decoding waits for
			// the next key frame, which lets the backlog drain.
			if(frameCount >= 30) 
			{
				needKeyFrame = true;
				break;
			}
			
			int media_type = frameBuffer.readShort();
			int stream_type = frameBuffer.readShort();
			
			int frameSeq = frameBuffer.readInt();
			
			
			int ts = frameBuffer.readInt();
			int tail_length = frameBuffer.readInt();
			
			// A media_type of 1 marks a frame that ends the wait. Until one arrives, all video
			// frames are dropped.
			if(media_type == 1) 
			{			
				needKeyFrame = false;
			}
			
			if (needKeyFrame) {
				break;
			}
			
			byte first = frameBuffer.buffer[32];
			first &= 0x1f;
			
			// writeRecordFrame repeats the recording check under its lock, because stopRecord can
			// clear the flag at any time.
			if (recording) {
				writeRecordFrame(frame);
			}

			//解码数据
			p2ptransdk.P2PSetYOffset(videoDecoderHandle, offset);
			p2ptransdk.P2PFrameDecode(videoDecoderHandle, frameBuffer.buffer, length);
			
			break;
			
		case 2: // audio
			int payload = frameBuffer.readShort();
			int sequence = frameBuffer.readShort();
			int timestamp = frameBuffer.readInt();
			// audioBuffer is allocated in start, so audio frames are decoded only after start has
			// run.
			int result = p2ptransdk.P2PFrameDecode(audioDecoderHandle,  frameBuffer.buffer, length);
			
			if (result > 0) {
				int audioHeaderLength = p2ptransdk.P2PGetResultHeaderLength(audioDecoderHandle);
				frameBuffer.reset();
				p2ptransdk.P2PGetResultHeader(audioDecoderHandle, frameBuffer.buffer, audioHeaderLength);
				
				version = frameBuffer.readShort();
				type = frameBuffer.readShort();
				headerLength = frameBuffer.readInt();
				headerVersion = frameBuffer.readInt();
				int width = frameBuffer.readShort();
				int height = frameBuffer.readShort();
				int nDataLen = frameBuffer.readInt();
				
				p2ptransdk.P2PGetResultByteData(audioDecoderHandle, audioBuffer, nDataLen);
				callback.OnAudioData(audioBuffer, nDataLen, userId);
				p2ptransdk.P2PReleaseResultData(audioDecoderHandle);
			}
			
			break;
		}
		
		p2ptransdk.P2PReaderFreeFrame(frame);
		return 1;
	}
	
	/**
	 * Swaps the two chroma planes of a planar 4:2:0 image and copies the luma plane unchanged. For
	 * width 4 and height 2, there are 8 luma bytes and each chroma plane is (4/2*2)/2 = 2 bytes.
	 * Output bytes 8-9 come from input bytes 10-11, and output bytes 10-11 come from input bytes
	 * 8-9.
	 */
	public byte[] yv12ToI420(byte[] yv12bytes, int width, int height) {
		byte[] i420bytes = new byte[yv12bytes.length];
		for (int i = 0; i < width*height; i++)
			i420bytes[i] = yv12bytes[i];
		for (int i = width*height; i < width*height + (width/2*height/2); i++)
			i420bytes[i] = yv12bytes[i + (width/2*height/2)];
		for (int i = width*height + (width/2*height/2); i < width*height + 2*(width/2*height/2); i++)
			i420bytes[i] = yv12bytes[i - (width/2*height/2)];
		return i420bytes;
	}
	
	private int frameCounter = 0;
	long startTime = SystemClock.uptimeMillis();
	
	@Override
	public void run() {
		while (!stopRequested) {
			int nActionCount = decodeNextFrame();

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
	
	PacketReader frameBuffer = new PacketReader(1024*1024);
	private boolean needKeyFrame = true;	
	private byte[] audioBuffer = null;
	private volatile boolean threadRunning = false;
	private volatile boolean stopRequested = true;
	private Thread thread = null;
	private int videoDecoderHandle = 0;
	private int audioDecoderHandle = 0;
	private int client = 0;
	private int session = 0;
	private int reader = 0;
	private DataCallback callback = null;
	private int userId = 0;
	
	private int mp4Handle = 0;
	private volatile boolean recording = false;

	/**
	 * Must run before start, which binds the session to reader. It also creates the
	 * AudioReceiver's own reader.
	 */
	public int openReader(){
		reader = p2ptransdk.P2PCreateReader();
		
		audioReceiver.createReader();
		
		videoDecoder.flush();
		Log.d("onevent", "m_reader:" + reader + " threadid:" + Thread.currentThread().getId());
		
		return 0;
	}
	
	/**
	 * Stops any running session first, so no thread is still reading from the readers being
	 * deleted.
	 */
	public int closeReader(){
		if(session != 0){
			stop();
		}
		
		audioReceiver.releaseReader();
		
		videoDecoder.reset();
		
		if(reader != 0){
			p2ptransdk.P2PDeleteObject(reader);
			Log.d("onevent", "m_reader:" + reader + " threadid:" + Thread.currentThread().getId());
			reader = 0;
		}
		return 0;
	}
	
	public int start(int client, int nChannel, int nStreamID, int nUserID, DataCallback notify) {
		
		userId = nUserID;
		callback = notify;
		audioBuffer = new byte[YUV_1080P_SIZE];
		
		//1. store the p2p client handle.
		this.client = client;
		
		/**
		 * 2. build query string.
		 */
		PacketWriter bufferOut = new PacketWriter(12);
		bufferOut.writeInt(2);
		bufferOut.writeInt(0);
		bufferOut.writeInt(0);
		
		/**
		 * 3. create media handlers
		 * and start decode thread
		 */
		videoDecoderHandle = p2ptransdk.P2PCreateFrameDecoder(1, 100, 1024*500);
		audioDecoderHandle = p2ptransdk.P2PCreateFrameDecoder(10, 0, 1024);

		//4. create session
		session = p2ptransdk.P2PCreateSession(this.client, 
				1, 
				reader,
				bufferOut.buffer, 12, 1, liveBuffSize);
		
		// Started with a session buffer size of 20 and the same callback.
		audioReceiver.start(this.client, nChannel, nStreamID, nUserID, 20, notify);
		
		videoDecoder.start(videoDecoderHandle, callback);
		
		threadRunning = true;
		stopRequested = false;
		thread = new Thread(this);
		thread.start();
		
		return 0;
	}
	
	public int stop() {
		if (session == 0) return 0;
		
		/**
		 * stop decoder thread
		 * before reader released, we must stop decode thread.
		 */
		stopRequested = true;
		try {
			thread.join();
			while (threadRunning) Thread.sleep(1);
		} catch (InterruptedException ie) {}
		
		// The VideoDecoder thread polls videoDecoderHandle, so it is stopped before that handle is
		// deleted below.
		videoDecoder.stop();
		
		/**
		 * delete session
		 */
		if (session != 0){
			p2ptransdk.P2PDeleteObject(session);
			session = 0;
		}
		
		audioReceiver.stop();
		
		if (videoDecoderHandle != 0) {
			p2ptransdk.P2PDeleteFrameDecoder(videoDecoderHandle);
			videoDecoderHandle = 0;
		}
		
		if (audioDecoderHandle != 0) {
			p2ptransdk.P2PDeleteFrameDecoder(audioDecoderHandle);
			audioDecoderHandle = 0;
		}
		
		// Makes the next start wait for a key frame again.
		needKeyFrame = true;
		return 0;
	}
	
	/**
	 * Holding the lock keeps writeRecordFrame out. recording is cleared first, so frames arriving
	 * after the lock is released are skipped. The 500 ms pause comes before MP4Close.
	 */
	public synchronized void stopRecord() {
		if (mp4Handle != 0) {
			recording = false;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			p2ptransdk.MP4Close(mp4Handle);
			mp4Handle = 0;
			recordDirty = true;
		}
	}
	
	
	public void startRecord(String fileName, String videoName) {
		recordFrameCount = 0;		
		String SavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + "/";
		File path = new File(SavePath);
		if(!path.exists()) {
			path.mkdirs();
		}
		
		DateUtil.formatMillisWithPattern("yyyy-MM-dd-HH-mm-ss", System.currentTimeMillis());
				
		// The file path is SavePath plus videoName plus ".mp4", in the folder named by fileName
		// under the external storage directory.
		mp4Handle = p2ptransdk.MP4Open(SavePath + videoName + ".mp4", 200 * 2048, 3);
		recording = true;
		recordDirty = true;
	}
	
	/**
	 * Runs on the decode thread. The lock orders it against stopRecord, so no frame is added after
	 * MP4Close.
	 */
	public synchronized void writeRecordFrame(int frame) {
		if (recording) {
			p2ptransdk.MP4AddFrame(mp4Handle, frame);
			p2ptransdk.MP4Flush(mp4Handle);
		}
	}
	
	
	private AudioReceiver audioReceiver = new AudioReceiver();
	private VideoDecoder videoDecoder = new VideoDecoder();
	
	private boolean enabled = true;
	private int recordFrameCount = 0;
	private boolean recordDirty = true;
}
