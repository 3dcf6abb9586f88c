package com.example.mirelia.network.ddpush;

// PLACEHOLDER (being replaced)
public class PushMessage {
    public byte[] getPayload() { return null; }
    public int getCommand() { return 0; }
    public int getLength() { return 0; }
}
