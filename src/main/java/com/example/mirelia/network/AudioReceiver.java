/*
 * Receives an audio-only stream. start creates a decoder and a session bound to a reader handle. A
 * worker thread then keeps taking frames from that reader, decoding them and passing the PCM bytes
 * to the DataCallback. createReader must run before start, because start drains the reader and
 * attaches it to the session. stop ends the thread before deleting the decoder and the session,
 * and releaseReader frees the reader afterwards.
 */
package com.example.mirelia.network;

import p2ptran.sdk.p2ptransdk;

public class AudioReceiver implements Runnable{

	public AudioReceiver() {
		session = 0;
		client = 0;
		reader = 0;
	}
	
	/**
	 * Returns 1 when a frame was taken, even one that is not audio, and 0 when the reader is empty
	 * so that run can sleep.
	 */
	private int decodeOne() {
		int frame = p2ptransdk.P2PReaderGetFrame(reader);
		if (frame == 0) return 0;

		int length = p2ptransdk.P2PFrameGetLength(frame);
		FlowRateMonitor.getInstance().addFlow(length);
		bitStream.reset();
		p2ptransdk.P2PFrameGetData(frame, bitStream.buffer, length);
		// The common header is two shorts and two ints, 12 bytes in all. Audio frames add a short,
		// a short and an int.
		int version = bitStream.readShort();
		int type = bitStream.readShort();
		int headerLength = bitStream.readInt();
		int headerVersion = bitStream.readInt();
		
		switch (type) {
		case 2: // audio
			int payload = bitStream.readShort();
			int sequence = bitStream.readShort();
			int timestamp = bitStream.readInt();
			// The whole frame, header included, goes to the decoder.
			int result = p2ptransdk.P2PFrameDecode(audioDecoder, bitStream.buffer, length);
			
			if (result > 0) {
				int audioHeaderLength = p2ptransdk.P2PGetResultHeaderLength(audioDecoder);
				bitStream.reset();
				p2ptransdk.P2PGetResultHeader(audioDecoder, bitStream.buffer, audioHeaderLength);
				
				version = bitStream.readShort();
				type = bitStream.readShort();
				headerLength = bitStream.readInt();
				headerVersion = bitStream.readInt();
				int width = bitStream.readShort();
				int height = bitStream.readShort();
				int nDataLen = bitStream.readInt();
				
				p2ptransdk.P2PGetResultByteData(audioDecoder, buffer, nDataLen);
				// buffer is reused for the next decoded frame, so the callback must consume or
				// copy the bytes before it returns.
				callback.OnAudioData(buffer, nDataLen, userId);
				p2ptransdk.P2PReleaseResultData(audioDecoder);
			}
			
			break;
		}
		
		// Frames of every type are freed here.
		p2ptransdk.P2PReaderFreeFrame(frame);
		return 1;
	}
	
	@Override
	public void run() {
		while (!stopRequested) {
			int nActionCount = decodeOne();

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
	
	public int createReader(){
		reader = p2ptransdk.P2PCreateReader();
		return 0;
	}
	
	public int releaseReader(){
		if(reader != 0){
			p2ptransdk.P2PDeleteObject(reader);
			reader = 0;
		}
		return 0;
	}

	public int start(int client, int nChannel, int nStreamID, int nUserID, int nBufferSize, DataCallback notify) {
		userId = nUserID;
		this.callback = notify;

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
		 * try clear audio reader
		 */
		for (int frame; (frame = p2ptransdk.P2PReaderGetFrame(reader)) != 0; ) {
			p2ptransdk.P2PReaderFreeFrame(frame);
		}
		
		/**
		 * 4. create audio decoder
		 */
		audioDecoder = p2ptransdk.P2PCreateFrameDecoder(10, 0, 1024);
		
		/**
		 * 5. create audio session
		 * for receive audio stream
		 */
		int nSessionID = nChannel * 65536;
		nSessionID = nSessionID + 4;
		session = p2ptransdk.P2PCreateSession(this.client, nSessionID,
				reader, bufferOut.buffer, 12, 1, nBufferSize);
		
		threadRunning = true;
		stopRequested = false;
		thread = new Thread(this);
		thread.start();
		
		return 0;
	}

	/**
	 * session doubles as the started flag, so calling stop before start, or twice, returns at
	 * once.
	 */
	public int stop() {
		if (session == 0) {
			return 0;
		}
		
		/**
		 * 1. stop main thread
		 */
		stopRequested = true;
		try {
			// The thread must be gone before the decoder it uses is deleted.
			thread.join();
			while (threadRunning) Thread.sleep(10);
		} catch (InterruptedException ie) {}
		
		/**
		 * 2. delete decoder
		 */
		if (audioDecoder != 0) {
			p2ptransdk.P2PDeleteFrameDecoder(audioDecoder);
			audioDecoder = 0;
		}
		
		/**
		 * 3. delete session
		 */
		if (session != 0){
			p2ptransdk.P2PDeleteObject(session);
			session = 0;
		}
		
		return 0;
	}
	
	PacketReader bitStream = new PacketReader(1024);
	private byte[] buffer = new byte[1024];
	private volatile boolean threadRunning = false;
	private volatile boolean stopRequested = true;
	private Thread thread = null;
	private int audioDecoder = 0;
	private int client = 0;
	private int session = 0;
	private int reader = 0;
	private int userId = 0;
	private DataCallback callback = null;
}
