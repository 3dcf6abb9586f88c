/*
 * Runs a background thread that works out this device's IPv4 address every two seconds. It passes
 * the address to p2ptransdk whenever it differs from the last one sent. The Wi-Fi address is tried
 * first, then the first non-loopback IPv4 address on any interface. start must run before stop.
 */
package com.example.mirelia.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import p2ptran.sdk.p2ptransdk;

public class LocalIpMonitor implements Runnable {

    private String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d",(ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));
    }
    public String getLocalIpv4Address() {
        try {
            // Returns at the first match, so with several interfaces the result follows
            // enumeration order. Returns null when nothing matches or enumeration fails.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            return null;
        }
        return null;
    }

    public int updateLocalAddress() {
        String strIP = getWifiIpAddress();
        if(strIP == null || strIP.equalsIgnoreCase("0.0.0.0") || strIP.equalsIgnoreCase("")){
            strIP = getLocalIpv4Address();
        }
        // localAddress starts empty, so the first address found is always sent. After that, only
        // changes reach P2PSetLocalAddr.
        if (strIP != null && !localAddress.equalsIgnoreCase(strIP))
        {
            localAddress = strIP;
            p2ptransdk.P2PSetLocalAddr(strIP,0);
        }
        return 0;
    }

    @Override
    public void run() {
        while (!stopRequested) {
            int nActionCount = updateLocalAddress();

            // updateLocalAddress always returns 0, so every pass sleeps two seconds.
            if (nActionCount <= 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            }
        }
        running = false;
    }

    public int start(Context ctx) {
        context = ctx;
        running = true;
        stopRequested = false;
        thread = new Thread(this);
        thread.start();
        return 0;
    }

    public int stop() {
        // The loop sees the flag only at its next check, so join can wait up to one sleep
        // interval. An interrupt ends the wait early and is dropped.
        stopRequested = true;
        try {
            thread.join();
            while (running) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
        }
        return 0;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    private Context context = null;
    private String localAddress = new String();
    /**
     * Volatile because one thread writes these flags and the other reads them.
     */
    private volatile boolean running = false;
    private volatile boolean stopRequested = true;
    private Thread thread = null;
}
