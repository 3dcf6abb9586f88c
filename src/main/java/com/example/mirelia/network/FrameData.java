/*
 * Mutable holder for one frame: a byte array with its valid length, a FrameType, two int fields
 * and a packet sequence range with a count. RtpFrameAssembler fills one in place, pointing it at
 * its own buffer.
 */
package com.example.mirelia.network;

public class FrameData {
    private byte[]  data = null;
    private int length;
    private FrameType   type;
    private int frameStart;
    private int         frameEnd;
    private long pStart = 0;
    private long pEnd = 0;
    public  long pCount = 0;

    public FrameData() {
        type = FrameType.TYPE_NULL;
        length = 0;
    }

    /**
     * Copies the first length bytes into a new array, plus type and the two int fields; pStart,
     * pEnd and pCount keep this object's values. Throws if the source array holds fewer than
     * length bytes.
     */
    public void copyFrom(FrameData origData) {
        int len = origData.getLength();
        this.data = new byte[len];
        this.length = len;
        this.type = origData.getType();
        this.frameStart = origData.getFrameStart();
        this.frameEnd = origData.getFrameEnd();
        System.arraycopy(origData.getData(), 0, this.data, 0, len);
    }

    /**
     * Stores the caller's array by reference with no copy, so later writes into that array show
     * through here; setDataRaw does the same.
     */
    public void setData(byte[]  pack, int num) {
        data = pack;
        length = num;
    }

    public void setDataRaw(byte[]  pack, int num) {
        data = pack;
        length = num;
    }

    public void setType(FrameType type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public FrameType getType() {
        return type;
    }

    public void setFrameStart(int n) { frameStart = n;}
    public int getFrameStart(){ return frameStart;}
    public void setFrameEnd(int n) { frameEnd = n;}
    public int getFrameEnd(){ return frameEnd;}

    public long getPStart() {
        return pStart;
    }

    public void setPStart(long mPStart) {
        this.pStart = mPStart;
    }

    public long getPEnd() {
        return pEnd;
    }

    public void setPEnd(long mPEnd) {
        this.pEnd = mPEnd;
    }

    public long getPCount() {
        return pCount;
    }

    /**
     * Takes an int that is widened into the long field.
     */
    public void setPCount(int mPCnt) {
        this.pCount = mPCnt;
    }
}
