/*
 * Pulls frames from a p2ptransdk reader on its own thread, decodes video and audio with two native
 * decoders and hands the results to a DataCallback. createReader must come first, because
 * startSession creates the session on the reader handle, allocates the output buffer and decoders
 * and then starts the loop; stopSession ends the loop before deleting the session and decoders.
 * Video is dropped until a key frame arrives, and again whenever the reader holds 30 or more
 * frames.
 */
package com.example.mirelia.network;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import de.greenrobot.event.EventBus;

import p2ptran.sdk.p2ptransdk;

public class StreamPlayer implements Runnable {
	
	/**
	 * Passed as the last argument of P2PCreateSession, so a change only takes effect at the next
	 * startSession.
	 */
	private int replayBuffSize = 100;
	

	public int getReplayBuffSize() {
		return replayBuffSize;
	}

	public void setReplayBuffSize(int replayBuffSize) {
		this.replayBuffSize = replayBuffSize;
	}

	public StreamPlayer(){
		waitingForKeyFrame = true;
		session = 0;
		clientHandle = 0;
		readerHandle = 0;
	}
	
	public class ImageBuffer{
		public int[] pixels = new int[1280*720];
		public int width;
		public int height;
	}

	private int offset = 0;
	public void setOffset(int nOffset){
		
		offset = nOffset;
	}
	
	private int frameCounter = 0;
	/**
	 * Static, so every player shares one event object and posts it carrying its own bundle.
	 */
	private static TestEvent seekEvent = null;
	private Bundle eventBundle = null;
	private int processFrame()
	{
		if(seekEvent == null){
			seekEvent = new TestEvent("com.auvilink.replay.seek");
		}
		if(eventBundle == null){
			eventBundle = new Bundle();
		}
		
		int frame = p2ptransdk.P2PReaderGetFrame( readerHandle );
		// 0 means no frame is queued; run then sleeps 10 ms before asking again.
		if( frame == 0 )
		{
			return 0;
		}
		p2ptransdk.P2PFrameGetLength( frame );
		int nFrameCount = p2ptransdk.P2PReaderGetSize( readerHandle );
		int nFrameType, nPlayerCode;
		int nWidth, nHeight, nChannelLayout;
		int nAudioRate;
		int nHighReplayTime,nLowReplayTime;
		int length = p2ptransdk.P2PFrameGetLength( frame );
		frameReader.reset();
		p2ptransdk.P2PFrameGetData( frame, frameReader.buffer, length );
		// Frame header: a short that is skipped, the frame type (1 goes to the video decoder, 2 to
		// the audio one), then the replay time as two ints.
		frameReader.readShort();
		nFrameType = frameReader.readShort();
		nHighReplayTime = frameReader.readInt();
		nLowReplayTime = frameReader.readInt();
		long nowTime2 = SystemClock.uptimeMillis();
		// report the replay position at most once per second
		if(nowTime2 - lastReportTime > 1000 && nHighReplayTime !=0){
			lastReportTime = nowTime2;
			eventBundle.putInt("highTime", nHighReplayTime);
			eventBundle.putInt("lowTime", nLowReplayTime);
			seekEvent.set_bundle(eventBundle);
			EventBus.getDefault().post(seekEvent);
			nHighReplayTime = 0;
		}
		
		switch( nFrameType )
		{
			case 1:
			{
				
				// A backlog of 30 or more queued frames drops this frame and sets the key-frame
				// wait, so decoding resumes only from a key frame.
				if(nFrameCount >= 30){
					waitingForKeyFrame = true;
					break;
				}
				nFrameType = frameReader.readShort();
				nPlayerCode = frameReader.readShort();
				nWidth = frameReader.readInt();
				nHeight = frameReader.readInt();
				nChannelLayout = frameReader.readInt();
				// A sub-type of 1 marks a key frame and ends the wait set by the constructor,
				// stopSession or a backlog.
				if( nFrameType == 1)
				{
					waitingForKeyFrame = false;
				}
				// drop video frames until a key frame arrives
				if( waitingForKeyFrame )
				{
					break;
				}
				p2ptransdk.P2PSetYOffset(videoDecoder,offset);
				Log.d("setnOffset", "nOffset:" + offset);
				// Decodes the whole frame from the start of the buffer, header included, so the
				// reads above only peek at it.
				int res = p2ptransdk.P2PFrameDecode(videoDecoder, frameReader.buffer, length);
				if (res > 0) {
					int size = p2ptransdk.P2PGetResultHeaderLength(videoDecoder);
					// The frame data is no longer needed, so the same buffer is reused for the
					// result header; the reads that follow skip fields up to the payload length.
					frameReader.reset();
					res = p2ptransdk.P2PGetResultHeader(videoDecoder, frameReader.buffer,size);

					frameReader.readShort();
					frameReader.readShort();
					frameReader.readInt();
					frameReader.readInt();
					frameReader.readInt();
					frameReader.readInt();
					frameReader.readInt();
					int dataLen = frameReader.readInt();
					// The length comes from native output, so it is checked against outputBuffer
					// before copying; an out-of-range length skips the callback but the result is
					// still released.
					if (dataLen >= 0 && dataLen <= outputBuffer.length) {
						res = p2ptransdk.P2PGetResultByteData(videoDecoder,outputBuffer, dataLen);
						dataListener.OnImageData(outputBuffer,nWidth, nHeight,userId,outputBuffer.length);
					}
					p2ptransdk.P2PReleaseResultData(videoDecoder);
				}
				break;
			}
			case 2:
			{
				nFrameType = frameReader.readShort();
				nPlayerCode = frameReader.readShort();
				nAudioRate = frameReader.readInt();
				int res = p2ptransdk.P2PFrameDecode(audioDecoder, frameReader.buffer, length);
				if(res > 0){
					int size = p2ptransdk.P2PGetResultHeaderLength(audioDecoder);
					frameReader.reset();
					res = p2ptransdk.P2PGetResultHeader(audioDecoder,frameReader.buffer,size);
					
					frameReader.readShort();
					frameReader.readShort();
					frameReader.readInt();
					frameReader.readInt();
					frameReader.readShort();
					int channelCount = frameReader.readShort();
					int dataLen = frameReader.readInt();
					if (dataLen >= 0 && dataLen <= outputBuffer.length) {
						res = p2ptransdk.P2PGetResultByteData(audioDecoder,outputBuffer, dataLen);
						dataListener.OnAudioData(outputBuffer, dataLen, userId);
					}
					p2ptransdk.P2PReleaseResultData(audioDecoder);
				}
				break;
			}
			default:
			{
			
				break;
			}
		}
		// Every path that obtained a frame reaches here, dropped frames included, so each frame is
		// freed once.
		p2ptransdk.P2PReaderFreeFrame( frame );
		return 1;
	}
	 long lastReportTime = SystemClock.uptimeMillis();
	int frameIndex = 0;
	long startTime = SystemClock.uptimeMillis();
	public void run() {
		int nActionCount;
		while( !stopRequested ) {
			nActionCount = processFrame();
			if( nActionCount <= 0 )
			{
				try {
					Thread.sleep( 10 );
				} catch( java.lang.InterruptedException e ) {}
			}
		}
		threadAlive = false;
	}

	public int createReader()
	{
		readerHandle = p2ptransdk.P2PCreateReader();
		return 0;
	}

	public int destroyReader() {
		// The session was created on this reader, so it is stopped before the reader is deleted.
		if(session != 0)
		{
			stopSession();
		}
		if(readerHandle != 0)
		{
			p2ptransdk.P2PDeleteObject( readerHandle );
			readerHandle = 0;
		}
		return 0;
	}

	public int startSession(int client, int nChannel, int nStreamID, int nUserID, DataCallback notify)
	{
		userId = nUserID;
		dataListener = notify;
		// 1920 x 1080 x 3 / 2 is 3,110,400 bytes; decoded data longer than that is skipped.
		outputBuffer = new byte[1920*1080*3/2];
		clientHandle = client;
		PacketWriter bufferOut = new PacketWriter(12);
		bufferOut.writeInt( 3 );
		bufferOut.writeInt( 0 );
		bufferOut.writeInt( 0 );
		videoDecoder = p2ptransdk.P2PCreateFrameDecoder( 1, 100, 512000 );
		audioDecoder = p2ptransdk.P2PCreateFrameDecoder( 10, 0, 1024 );
		session = p2ptransdk.P2PCreateSession( clientHandle, 3, readerHandle, bufferOut.buffer, 12, 1, replayBuffSize);
		threadAlive = true;
		stopRequested = false;
		playThread = new Thread(this);
		playThread.start();
		return 0;
	}

	public int stopSession()
	{
		if( session == 0 )
		{
			return 0;
		}
		stopRequested = true;
		try {
			// join returns only after run has finished, and with it the last native call on the
			// session and decoders, which are deleted next.
			playThread.join();
			while( threadAlive )
			{
				Thread.sleep( 1 );
			}
		}
		catch( InterruptedException e ) {}
		if( session != 0 )
		{
			p2ptransdk.P2PDeleteObject( session );
			session = 0;
		}
		if( videoDecoder != 0 )
		{
			p2ptransdk.P2PDeleteFrameDecoder( videoDecoder );
			videoDecoder = 0;
		}
		if( audioDecoder != 0 )
		{
			p2ptransdk.P2PDeleteFrameDecoder( audioDecoder );
			audioDecoder = 0;
		}
		// Resetting makes the next session start at a key frame.
		waitingForKeyFrame = true;
		return 0;
	}

	PacketReader frameReader = new PacketReader( 1920*1080*3/2 );

	private byte[] outputBuffer = null;
	private volatile boolean threadAlive = false;
	private volatile boolean stopRequested = true;
	private Thread playThread = null;
	private int videoDecoder = 0;
	private boolean waitingForKeyFrame;
	private int audioDecoder = 0;
	private int clientHandle = 0;
	private int session = 0;
	private int readerHandle = 0;
	private DataCallback dataListener = null;
	private int userId = 0;
}
