package com.example.mirelia.network.ddpush;

public class PushConstants {
	// byte 0 of every packet between the push server and its clients
	public static final int header = 1;
}
