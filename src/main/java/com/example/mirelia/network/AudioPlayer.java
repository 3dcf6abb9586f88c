/*
 * Plays queued audio chunks on its own thread. enqueue copies each chunk into a block from a
 * MemoryPool and appends a frame to frameQueue. The playback thread peeks at the head frame,
 * passes it through AudioProcessor.processFarend into pcmBuffer and writes the result to an
 * AudioTrack, then removes the frame and returns its block to the pool. start must run before
 * enqueue because it prepares the pool and the track, and stop tears both down only after the
 * thread has exited. Queue peeks, polls and adds are guarded by the player's own monitor.
 */
package com.example.mirelia.network;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.LinkedList;
import java.util.Queue;

public class AudioPlayer implements Runnable {
	public AudioPlayer() {
		audioTrack = null;
	}
	
	/**
	 * One queued chunk. data is the pool block itself, not a private copy, so it stays valid only
	 * until poolIndex is released.
	 */
	public class AudioFrame {
		private int poolIndex;
		private byte[] data;
		private int length;
		
		AudioFrame() {
		}
		
		public int getSize() {
			return 0;
		}
	}
	
	AudioFrame peekFrame() {
		AudioFrame frame = null;
		
		synchronized(this) {
			int size = frameQueue.size();
			if (size > 0) {
				frame = frameQueue.peek();
			}
		}
		
		return frame;
	}
	
	int pollFrame() {
		AudioFrame frame = null;
		
		synchronized(this) {
			int size = frameQueue.size();
			if (size > 0) {
				frame = frameQueue.poll();
			}
		}
		
		return 0;
	}

	public int start() {
		// The pool gets 25 blocks, the same bound that enqueue applies to the queue length.
		bufferPool.init(25);
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
		audioTrack.play();
		
		threadRunning = true;
		stopRequested = false;
		thread = new Thread(this);
		// NORM_PRIORITY is 5, so this asks for priority 10, equal to Thread.MAX_PRIORITY.
		thread.setPriority(Thread.NORM_PRIORITY + 5);
		thread.start();
		
		return 0;
	}
	
	public int stop() {
		if (thread == null) return 0;
		stopRequested = true;
		
		/**
		 * Wait for the playback thread to exit.
		 */
		try {
			thread.join();
			while (threadRunning) Thread.sleep(10);
		} catch (InterruptedException ie) {}
		
		// This runs after the thread is gone, so nothing writes to the track while it is stopped
		// and released.
		frameQueue.clear();
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
		}
		
		 
		this.bufferPool.resetAll();
		bufferPool.destroy();
		
		return 0;
	}
	
	public void enqueue(byte[] data, int offset, int length) {
		if (null == data || data.length == 0) {
			return;
		}
		
		// The copy below lands in the block at nIndex. A result of -1 means no block was granted,
		// and the chunk is dropped.
		int nIndex = bufferPool.acquire(length);
		if (nIndex == -1) {
			return;
		}
		
		// Keeps the queue at no more than 25 frames.
		if (frameQueue.size() >= 25) {
			return;
		}
		
		AudioFrame audio = new AudioFrame();
		audio.length = length;
		audio.data = bufferPool.blocks[nIndex].data;
		audio.poolIndex = nIndex;
		System.arraycopy(data, offset, audio.data, 0, length);
		synchronized(this) {
			frameQueue.add(audio);
		}
	}
	
	int playNextFrame() {
		AudioFrame frame = peekFrame();
		if (null == frame) return 0;
		
		try {
			int res = AudioProcessor.processFarend(frame.data, pcmBuffer, frame.length);
			// A result of zero leaves the frame at the head of the queue, so the next pass retries
			// the same chunk. processFarend returns 0 when its echo canceller has fewer than 2
			// free slots.
			if (res <= 0) return 0;
			
			audioTrack.write(pcmBuffer, 0, frame.length);
		} catch (Exception e) {
			
		}
		
		// The frame is removed only after it is handled, so the frame being played keeps its place
		// at the head while enqueue appends behind it.
		pollFrame();
		
		bufferPool.release(frame.poolIndex);
		return 1;
	}

	@Override
	public void run() {
		while (!stopRequested) {
			int nActionCount = playNextFrame();

			if (nActionCount <= 0) {
				try { Thread.sleep(10);
				} catch (InterruptedException ie) {}
			}
		}
		
		/*
		 * Playback thread exit
		 */
		threadRunning = false;
	}
	
	private boolean threadRunning = false;
	private boolean stopRequested = true;
	private Thread thread = null;
	public Queue<AudioFrame> frameQueue = new LinkedList<AudioFrame>();
	private MemoryPool bufferPool = new MemoryPool(2048);
	private int sampleRate = 8000;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private byte[] pcmBuffer = new byte[640];
	private AudioTrack audioTrack = null;
}
