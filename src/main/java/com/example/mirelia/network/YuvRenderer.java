package com.example.mirelia.network;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// PLACEHOLDER (being replaced)
public class YuvRenderer implements GLSurfaceView.Renderer {
    public YuvRenderer(int index, Context context) {
    }

    public void setPendingFrame(byte[] yuv, int width, int height) {
    }

    public void pan(int dx, int dy) {
    }

    public void zoom(float ratio, PointF center) {
    }

    public void saveFrameAsJpeg(String dir, String name, String ext) {
    }

    public void connectDevice(String uuid) {
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    public void onDrawFrame(GL10 gl) {
    }
}
