/*
 * Fixed pool of equal-size byte blocks, created in init and handed out by index through an inUse
 * flag. acquire returns the first free index or -1 and does not consult its size argument; release
 * and resetAll clear flags while keeping the arrays.
 */
package com.example.mirelia.network;

import android.util.Log;

public class MemoryPool {
    public MemoryBlock[] blocks = null;
    public int count;
    public int blockSize = 0;

    public class MemoryBlock {
        public byte[] data = null;
        public int size = 0;
        public  boolean inUse = false;

        int allocate(int size) {
            data = new byte[size];
            return 0;
        }
        int release() {
            data = null;
            return 0;
        }
    }

    MemoryPool(int size) {
        blockSize = size;
    }

    int init(int nMemoryCount) {
        count = nMemoryCount;
        blocks = new MemoryBlock[count];
        for (int i = 0; i < count; i++) {
            blocks[i] = new MemoryBlock();
            blocks[i].allocate(blockSize);
        }
        return 0;
    }


    /**
     * Needs init first, since blocks is dereferenced for each of count entries; afterwards count
     * is 0, so acquire returns -1 until init runs again.
     */
    int destroy() {
        for (int i = 0; i < count; i++) {
            blocks[i].release();
        }
        count =0;
        blocks = null;
        return 0;
    }

    int acquire(int size) {
        for (int i = 0; i < count; i++) {
            if (!blocks[i].inUse) {
                blocks[i].inUse = true;
                Log.d("stringmonitor", "i="+ i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Out-of-range or already free indexes are ignored; always returns 0.
     */
    int release(int nIndex) {
        if (nIndex < 0 || nIndex >= count) {
            return 0;
        }
        if (!blocks[nIndex].inUse) {
            return 0;
        }
        blocks[nIndex].inUse = false;
        return 0;
    }

    int resetAll() {
        for (int i = 0; i < count; i++) {
            blocks[i].inUse = false;
        }
        return 0;
    }
}
