package com.example.mirelia.network.ddpush;

// PLACEHOLDER (being replaced)
public class PushConstants {
    public static final int header = 1;
}
