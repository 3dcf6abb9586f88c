/*
 * Turns one packet into one Annex B unit. assemble removes a fixed 19-byte header, places the
 * payload after a 00 00 00 01 start code in a reusable buffer and fills a single FrameData with
 * it. takeFrame then hands that frame out once.
 */
package com.example.mirelia.network;

import android.util.Log;

public class NaluAssembler {
	private static final String TAG = NaluAssembler.class.getSimpleName();
	private static int rtpHeaderLength = 19;
	private byte[] buffer = new byte[FrameQueue.maxBufferSize];
	private FrameData frame = new FrameData();
	long startTime;
	long lastTime;
	boolean hasFrame = false;

	public NaluAssembler() {
		buffer[0] = buffer[1] = buffer[2] = 0;
		buffer[3] = 1;
	}

	/**
	 * Returns the same FrameData object every time, backed by the shared buffer. It must be
	 * consumed before the next assemble overwrites it.
	 */
	public FrameData takeFrame() {
		if (hasFrame) {
			hasFrame = false;
			return frame;
		}

		return null;
	}

	/**
	 * Returns the new frame length, or 0 when the packet is dropped. Example: num 119 gives 100
	 * payload bytes plus the 4-byte start code, for a length of 104.
	 */
	public int assemble(byte[] pack, int num) {
		if (pack == null || num < rtpHeaderLength || num > pack.length
				|| num - rtpHeaderLength + 4 > buffer.length) {
			log("drop packet, len = " + num);
			return 0;
		}

		FrameType frameType = RtpParser.getRefType(pack);
		int naluNum = RtpParser.getNaluCount(pack);
		int payloadType = RtpParser.getPayloadType(pack);

		if (frameType == FrameType.TYPE_IDR) {
			log("------>get idr, len = " + num);
			long tx = RtpParser.getTimestamp(pack);
			tx /= 1000;
			tx -= 600;

			long t = System.currentTimeMillis();
		}

		// Replace the RTP header with an Annex B start code
		System.arraycopy(pack, rtpHeaderLength, buffer, 4, num - rtpHeaderLength);
		frame.setDataRaw(buffer, num - rtpHeaderLength + 4);
		frame.setType(frameType);
		frame.setFrameStart(payloadType);
		frame.setFrameEnd(naluNum);
		hasFrame = true;

		return frame.getLength();
	}

	private void log(Object o) {
		Log.d(TAG, "" + o);
	}
}
