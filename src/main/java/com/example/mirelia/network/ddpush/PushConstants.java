/*
 * Constants shared across the push code; UdpClientBase writes header as the first byte of its
 * heartbeat.
 */
package com.example.mirelia.network.ddpush;

public class PushConstants {
	// byte 0 of every packet between the push server and its clients
	public static final int header = 1;
	// held by the app itself: only it may send the service a new list of push servers
	public static final String resetPermission = "com.example.mirelia.network.permission.RESET_CLIENT";
}
