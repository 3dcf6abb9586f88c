/*
 * Splits a byte into eight 0-or-1 values, lowest bit first; a negative byte gives its
 * two's-complement bits.
 */
package com.example.mirelia.network;

public class BitUtils {
    /**
     * The eight bits of b, lowest first: toBits(0x05) gives 1, 0, 1, 0, 0, 0, 0, 0.
     */
    public static byte[] toBits(byte b) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = (byte) ((b >> i) & 1);
        }
        return bits;
    }
}
