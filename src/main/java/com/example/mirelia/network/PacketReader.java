/*
 * Decodes little-endian fields from buffer, with position as one cursor that every read and skip
 * advances. write loads new data and rewinds, and reset rewinds for a second pass. No read checks
 * bounds, so reading past buffer's end throws ArrayIndexOutOfBoundsException.
 */
package com.example.mirelia.network;

import java.nio.charset.StandardCharsets;

/**
 * Reads fields from a fixed-size buffer, advancing position; the reading twin of PacketWriter,
 * in the same little-endian order.
 */
public class PacketReader {
    /**
     * Sized once by the constructor and never grown by write, so a write length must not exceed
     * that size.
     */
    public byte[] buffer = null;
    public int position;

    public PacketReader(int size) {
        buffer = new byte[size];
        position = 0;
    }

    /**
     * Copies the first length bytes of data in and goes back to the start.
     */
    public void write(byte[] data, int length) {
        System.arraycopy(data, 0, buffer, 0, length);
        position = 0;
    }

    public void reset() {
        position = 0;
    }

    public void skip(int count) {
        position += count;
    }

    public byte readByte() {
        return buffer[position++];
    }

    public byte[] readBytes(int count) {
        byte[] value = new byte[count];
        System.arraycopy(buffer, position, value, 0, count);
        position += count;
        return value;
    }

    public short readShort() {
        // Low byte first: bytes 0x34, 0x12 give 0x1234. The & 0xff keeps a negative byte from
        // spreading sign bits into the high half.
        short value = (short) ((buffer[position] & 0xff) | (buffer[position + 1] & 0xff) << 8);
        position += 2;
        return value;
    }

    public int readInt() {
        int value = (buffer[position] & 0xff) | (buffer[position + 1] & 0xff) << 8
                | (buffer[position + 2] & 0xff) << 16 | (buffer[position + 3] & 0xff) << 24;
        position += 4;
        return value;
    }

    /**
     * Mirrors PacketWriter.writeString: with len > 0 the field is len bytes and the text ends at
     * its first 0; with len <= 0 the text runs to the next 0 and position moves past it.
     */
    public String readString(int len) {
        // end is clamped to the buffer, so a field running past it reads only the bytes that are
        // there.
        int end = len > 0 ? Math.min(position + len, buffer.length) : buffer.length;
        int stop = position;
        while (stop < end && buffer[stop] != 0) {
            stop++;
        }
        String value = new String(buffer, position, stop - position, StandardCharsets.UTF_8);
        // Example: with buffer "ab\0cd" and position 0, readString(0) gives "ab" and leaves
        // position 3, while readString(4) gives "ab" and leaves position 4.
        position = len > 0 ? position + len : stop + 1;
        return value;
    }
}
