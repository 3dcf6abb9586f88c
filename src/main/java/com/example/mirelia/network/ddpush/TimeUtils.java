package com.example.mirelia.network.ddpush;

// PLACEHOLDER (being replaced)
public class TimeUtils {
    public static long parseTime(String time) { return 0; }
}
