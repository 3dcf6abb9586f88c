/*
 * No-argument callback; the tap carries no position or count.
 */
package com.example.mirelia.network;

/**
 * Handed in by the library's caller: told of a tap on OpenGLDrawer or ZoomSurfaceView.
 */
public interface OnSingleTouchListener {
    void onSingleTouch();
}
