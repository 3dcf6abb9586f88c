/*
 * Holds video frames in first-in, first-out order. push and pop are synchronized, so a producer
 * thread and a consumer thread can share the queue, and each stored entry is handed out once.
 */
package com.example.mirelia.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FrameQueue {
    private static final String TAG = FrameQueue.class.getSimpleName();

    public static int maxBufferSize = 800 * 640;

    private List<FrameData> frames = new ArrayList<FrameData>();
    private boolean sawSps = false;
    private boolean sawIdr = false;
    private FrameData tempFrame = new FrameData();
    private int lastFrameSize = 0;

    public FrameQueue() {
        frames.clear();
    }


    /**
     * Stores a new FrameData filled by copyFrom, so the list never holds a reference to the
     * caller's own object.
     */
    private void addFrameCopy(FrameData source) {
        FrameData item = new FrameData();
        item.copyFrom(source);
        frames.add(item);
    }

    public synchronized void push(FrameData data) {
            addFrameCopy(data);
            lastFrameSize = data.getFrameStart();
    }

    /**
     * Copies the oldest entry into out, removes it and returns its length. When the queue is
     * empty, out is left untouched and -1 comes back, so callers must check for a negative result
     * before reading out.
     */
    public synchronized int pop(FrameData out) {

        int res = -1;

        if (!frames.isEmpty()) {
            FrameData item = frames.get(0);
            out.copyFrom(item);
            res = out.getLength();
            frames.remove(0);
        } else {
            res = -1;
        }
        return res;
    }

    public int size() {
        return frames.size();
    }

    public void reset() {
        frames.clear();
        sawSps = false;
        sawIdr = false;
    }
    // 非相关函数分隔线
    // ******************************************************

    private boolean isSpsFrame(byte frame[]) {
        return frame[4] == (byte)0x67;
    }

    private boolean isIdrFrame(byte frame[]) {
        return frame[4] == (byte)0x65;
    }

    private void logMessage(Object o) {
        Log.d(TAG, "" + o);
    }
}
