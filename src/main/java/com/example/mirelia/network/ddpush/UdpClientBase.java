/*
 * Runs one background thread per client. start opens and connects the socket and launches the
 * daemon worker; run loops, sending heartbeats on schedule and passing replies to onPushMessage;
 * stop ends the loop and closes the socket. Subclasses supply the network check, the sleep hook
 * and the message handler, all called on the worker thread. started is volatile because stop
 * writes it on another thread while the worker reads it each pass.
 */
package com.example.mirelia.network.ddpush;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Keeps a UDP socket to one push server: while there is a network it sends a heartbeat every
 * heartbeat interval (header, channel id, command 0, content length 16 big-endian, the 16-byte
 * uuid) and hands each packet that comes back on as a PushMessage; idle until the next
 * heartbeat, it lets the system sleep.
 */
public abstract class UdpClientBase implements Runnable {
	protected byte[] uuid;
	protected int channelId;
	protected InetSocketAddress serverAddress;
	/**
	 * In seconds; a change takes effect when the next heartbeat is scheduled.
	 */
	protected int heartbeatInterval = 50;
	protected DatagramSocket socket;
	protected Thread worker;
	protected volatile boolean started;

	public UdpClientBase(byte[] uuid, int channelId, String serverAddr, int serverPort) throws Exception {
		this.uuid = uuid;
		this.channelId = channelId;
		this.serverAddress = new InetSocketAddress(serverAddr, serverPort);
	}

	public abstract boolean hasNetworkConnection();

	public abstract void trySystemSleep();

	public abstract void onPushMessage(PushMessage message);

	public void setHeartbeatInterval(int second) {
		heartbeatInterval = second;
	}

	public synchronized void start() throws Exception {
		// A second start while running does nothing.
		if (started) {
			return;
		}
		socket = new DatagramSocket();
		// A connected socket sends to and receives from serverAddress only.
		socket.connect(serverAddress);
		started = true;
		worker = new Thread(this, "UdpClient");
		worker.setDaemon(true);
		worker.start();
	}

	public synchronized void stop() throws Exception {
		started = false;
		if (socket != null) {
			// Closing the socket makes a blocked receive throw, so the worker sees started false
			// without waiting out its timeout.
			socket.close();
		}
		if (worker != null) {
			worker.join(1000);
		}
	}

	@Override
	public void run() {
		// With a 16-byte uuid the heartbeat is 21 bytes: header, channelId, 0, then 0x00 0x10,
		// then the uuid.
		byte[] heartbeat = ByteBuffer.allocate(5 + uuid.length).put((byte) PushConstants.header)
				.put((byte) channelId).put((byte) 0).putShort((short) uuid.length).put(uuid).array();
		byte[] buffer = new byte[2048];
		long next = 0;
		while (started) {
			try {
				long now = System.currentTimeMillis();
				if (now >= next) {
					// 1000L keeps the millisecond sum in long arithmetic.
					next = now + heartbeatInterval * 1000L;
					if (hasNetworkConnection()) {
						socket.send(new DatagramPacket(heartbeat, heartbeat.length));
					}
				}
				// At least 1 ms, because a timeout of 0 would mean waiting forever.
				socket.setSoTimeout((int) Math.max(1, next - now));
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// The buffer is reused, so each message gets its own copy of just the bytes
				// received.
				onPushMessage(new PushMessage(Arrays.copyOf(buffer, packet.getLength())));
			} catch (SocketTimeoutException e) {
				trySystemSleep();
			} catch (IOException e) {
			}
		}
	}
}
