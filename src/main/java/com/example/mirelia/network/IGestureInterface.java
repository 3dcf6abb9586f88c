/*
 * Callback interface: a scroll reports a direction code, and a single press reports nothing more.
 */
package com.example.mirelia.network;

/**
 * Handed in by the library's caller: the shake-head gestures that GestureListener reports.
 */
public interface IGestureInterface {
    /**
     * 1 left, 2 right, 3 up, 4 down.
     */
    void onScroll(int direction);

    void onSingleDown();
}
