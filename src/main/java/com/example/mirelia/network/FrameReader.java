/*
 * Background loop on the native reader handle. Each pass takes one frame and reads its message
 * code. Code 3 is parsed as a nearby-device record of ID and IP and posted on EventBus, and other
 * codes are freed unread. start must run before stop, since stop joins the thread that start
 * creates.
 */
package com.example.mirelia.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import de.greenrobot.event.EventBus;

import p2ptran.sdk.p2ptransdk;

public class FrameReader implements Runnable {
    private final static String TAG = "CameraManagerReader";
    private int readerHandle = 0;
    /**
     * Cleared by run on exit, so stop can wait for the loop to finish.
     */
    private volatile boolean running = false;
    /**
     * Set by stop and read by run each pass; starting true means nothing runs until start.
     */
    private volatile boolean stopRequested = true;
    private Thread thread = null;
    static Handler handler = null;

    /**
     * Fixed 100000-byte scratch buffer; frame lengths are checked against its size before native
     * data is copied in.
     */
    PacketReader frameBuffer = new PacketReader(100000);

    private Context context;
    FrameReader(Context context){
        this.context = context;
    }

    int start(int readerHandle) {
        this.readerHandle = readerHandle;
        running = true;
        stopRequested = false;
        thread = new Thread(this);
        thread.start();
        return 0;
    }

    /**
     * Joins the thread, then waits for running to clear; an InterruptedException ends the wait
     * early and is ignored.
     */
    int stop() {
        stopRequested = true;
        try{
            thread.join();
            while (running) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
        }
        return 0;
    }

    /**
     * Returns 0 only when no frame is waiting, which makes run sleep; any frame taken, including
     * skipped or invalid ones, returns 1.
     */
    public int readFrame() {
        int frame = p2ptransdk.P2PReaderGetFrame(readerHandle);
        if (frame == 0) {
            return 0;
        }

        int cmd = p2ptransdk.P2PFrameGetMsg(frame);
        Log.d(TAG,"cmd:"+cmd);

        int length = 0;
        switch (cmd) {
            case 3:
            {
                String strID = "";
                String strIP = "";
                length = p2ptransdk.P2PFrameGetLength(frame);
                // An out-of-range length is logged and parsing is skipped, but the frame is still
                // freed below.
                if (length < 0 || length > frameBuffer.buffer.length) {
                    Log.d(TAG, "invalid frame length:" + length);
                    break;
                }
                p2ptransdk.P2PFrameGetData(frame, frameBuffer.buffer, length);
                frameBuffer.reset();
                // The ID is read before the IP, with widths 64 and 32 passed to readString in that
                // order after reset.
                strID = frameBuffer.readString(64);
                strIP = frameBuffer.readString(32);
                Log.d(TAG,"strID:"+strID);
                TestEvent nearbyEvent = new TestEvent("com.auvilink.nearby.device");
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", strID);
                bundle.putString("deviceIp", strIP);
                nearbyEvent.set_bundle(bundle);
                EventBus.getDefault().post(nearbyEvent);
            }
            break;
            default:
                break;
        }

        // Reached for every frame taken, whatever the message code.
        p2ptransdk.P2PReaderFreeFrame(frame);
        return 1;
    }

    /**
     * Sleeps 10 ms only when idle, so queued frames drain back to back; interrupts are ignored and
     * only stopRequested ends the loop.
     */
    public void run() {
        while (!stopRequested) {
            try {
                int nActionCount = readFrame();
                if (nActionCount <= 0) {
                    Thread.sleep(10);
                }
           } catch (InterruptedException e) {
            }
        }
        this.running = false;
    }

}
