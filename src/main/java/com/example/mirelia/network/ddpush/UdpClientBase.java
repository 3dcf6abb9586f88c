package com.example.mirelia.network.ddpush;

// PLACEHOLDER (being replaced)
public abstract class UdpClientBase {
    public UdpClientBase(byte[] uuid, int appId, String serverAddr, int serverPort) throws Exception {
    }
    public abstract boolean hasNetworkConnection();
    public abstract void trySystemSleep();
    public abstract void onPushMessage(PushMessage message);
    public void setHeartbeatInterval(int second) {}
    public void start() throws Exception {}
    public void stop() throws Exception {}
}
