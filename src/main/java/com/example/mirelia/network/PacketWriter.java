/*
 * Little-endian serializer that appends ints, shorts, bytes, floats and strings into a fixed
 * buffer at a moving position. There is no bounds check, so writing past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.example.mirelia.network;

import java.io.UnsupportedEncodingException;

public class PacketWriter {
    public byte[] buffer = null;
    public int position;

    public PacketWriter(int size) {
        buffer = new byte[size];
        position = 0;
    }

    /**
     * Lowest byte first: 0x12345678 becomes 78 56 34 12 starting at offset.
     */
    public void putInt(int n, byte[] buf, int offset) {
        buf[offset + 3] = (byte) (n >> 24);
        buf[offset + 2] = (byte) (n >> 16);
        buf[offset + 1] = (byte) (n >> 8);
        buf[offset] = (byte) (n);
    }

    public void putShort(int n, byte[] buf, int offset) {
        buf[offset + 1] = (byte) (n >> 8);
        buf[offset] = (byte) (n);
    }

    /**
     * Stores the IEEE 754 bits lowest byte first: 1.0f is 0x3F800000 and is written as 00 00 80
     * 3F.
     */
    public void putFloat(float x, byte[] bb, int index){
        int l = Float.floatToIntBits(x);
        for(int i=0; i<4; i++){
            bb[index+i]= (byte) l;
            l = l>>8;
        }
    }

    public void writeBytes(byte[] value) {
        for (int i = 0; i < value.length; ++i) {
            buffer[position++] = value[i];
        }
    }

    public void writeInt(int nValue) {
        putInt(nValue, buffer, position);
        position += 4;
    }

    public void writeShort(short nValue) {
        putShort(nValue, buffer, position);
        position += 2;
    }

    public void writeByte(byte nValue) {
        buffer[position] = nValue;
        position += 1;
    }

    public void writeFloat(float fValue) {
        putFloat(fValue, buffer, position);
        position += 4;
    }

    /**
     * Writes the UTF-8 bytes followed by a zero byte. With len of 0 or less the position moves
     * past both. Otherwise it moves by exactly len, so "abc" with len 16 writes 4 bytes, advances
     * 16 and leaves the other 12 bytes unchanged.
     */
    public void writeString(String strValue, int len) {
        byte[] pBuf = null;
        try {
            pBuf = strValue.getBytes("UTF-8");
            for (int i = 0; i < pBuf.length; ++i) {
                buffer[position + i] = pBuf[i];
            }
            buffer[position + pBuf.length] = 0;
            if (len <= 0) {
                position += pBuf.length + 1;
            } else {
                position += len;
            }
        }catch (UnsupportedEncodingException e) {
            for (int i = 0; i < pBuf.length; ++i) {
                buffer[position + i] = pBuf[i];
            }
            buffer[position + pBuf.length] = 0;
            if (len <= 0) {
                position += pBuf.length + 1;
            } else {
                position += len;
            }
        }
    }
}
