/*
 * Wraps one received datagram without copying it; the getters read fixed header positions, so data
 * must be at least 5 bytes long.
 */
package com.example.mirelia.network.ddpush;

/**
 * One packet from the push server: 5 header bytes (header, version, command, content length
 * big-endian), then the content.
 */
public class PushMessage {
	protected byte[] data;

	public PushMessage(byte[] data) {
		this.data = data;
	}

	public byte[] getPayload() {
		return data;
	}

	public int getCommand() {
		return data[2];
	}

	public int getLength() {
		// Example: bytes 3 and 4 of 0x01, 0x2C give 300.
		return (data[3] & 0xff) << 8 | (data[4] & 0xff);
	}
}
