/*
 * Shows the newest camera frame under user pan and zoom, and can also turn that frame into a JPEG.
 * On the UI side, setPendingFrame copies frames in and pan and zoom move the view. On the GL side,
 * onSurfaceCreated builds shaders and textures, onSurfaceChanged records the view size and
 * onDrawFrame draws. frame, frameChanged, scale, the pan and the view size are shared; onDrawFrame
 * copies what it needs under the lock and makes its GL calls after releasing it. frameToBitmap
 * repeats the shader's colour conversion on the CPU for saved pictures.
 */
package com.example.mirelia.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest I420 frame (three GL_LUMINANCE textures and a YUV to RGB shader on one quad)
 * under a pan and zoom in view pixels. setPendingFrame, pan and zoom run on the UI thread, the
 * callbacks on the GL thread; both sides meet under this object's lock.
 */
public class YuvRenderer implements GLSurfaceView.Renderer {
    /**
     * Upper bound for scale; the lower bound of 1 keeps the picture at least as large as the view.
     */
    private static final float MAX_ZOOM = 4.0f;
    // saveDevicePicture keeps the device's picture as <external storage>/CamStore/device/<uuid>.jpg
    private static final String DEVICE_PICTURE_DIR = "/CamStore/device/";

    /**
     * Scales the quad about the view centre, then shifts it by uOffset in clip units; onDrawFrame
     * supplies both values.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "uniform vec2 uScale;\n" +
            "uniform vec2 uOffset;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(aPosition.xy * uScale + uOffset, 0.0, 1.0);\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}\n";
    // BT.601 video range, the colours the cameras' decoders give
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sY;\n" +
            "uniform sampler2D sU;\n" +
            "uniform sampler2D sV;\n" +
            "void main() {\n" +
            "  float y = 1.164 * (texture2D(sY, vTexCoord).r - 0.0625);\n" +
            "  float u = texture2D(sU, vTexCoord).r - 0.5;\n" +
            "  float v = texture2D(sV, vTexCoord).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}\n";
    // x, y, s, t for a triangle strip; t is 0 at the picture's first (top) row
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f};

    /**
     * Private copy of the latest frame, replaced only when the size changes, so the caller may
     * reuse its buffer once setPendingFrame returns.
     */
    private byte[] frame;
    volatile int frameWidth;
    int frameHeight;
    /**
     * Set by setPendingFrame and onSurfaceCreated, and cleared by onDrawFrame once the frame has
     * been copied for upload.
     */
    private boolean frameChanged = false;
    /**
     * Pan is in view pixels from the centred position; at scale 1 the whole picture exactly fills
     * the view.
     */
    float scale = 1.0f;
    float panX = 0;
    float panY = 0;
    /**
     * Both stay 0 until onSurfaceChanged, and onDrawFrame draws nothing while either is 0.
     */
    private int viewWidth;
    private int viewHeight;

    private int program;
    private final int[] textures = new int[3];
    private FloatBuffer quad;
    /**
     * Direct buffer kept between draws for texture uploads; it is reallocated only when the frame
     * length changes.
     */
    private ByteBuffer planes;

    // one view per renderer here: index and context are not needed
    public YuvRenderer(int index, Context context) {
    }

    /**
     * Keeps a copy of the frame (w * h * 3 / 2 bytes: Y, then U, then V); a null buffer is ignored.
     */
    public synchronized void setPendingFrame(byte[] yuv, int width, int height) {
        if (yuv == null)
            return;
        // I420 is a full Y plane plus quarter-size U and V planes: 640x480 gives 307200 + 2 *
        // 76800 = 460800 bytes, and yuv must hold at least that many.
        int length = width * height * 3 / 2;
        if (frame == null || frame.length != length)
            frame = new byte[length];
        System.arraycopy(yuv, 0, frame, 0, length);
        frameWidth = width;
        frameHeight = height;
        frameChanged = true;
    }

    /**
     * Moves the picture with the finger, as far as it still covers the view.
     */
    public synchronized void pan(int dx, int dy) {
        panX += dx;
        panY += dy;
        clampPan();
    }

    /**
     * Scales by ratio (held within 1..MAX_ZOOM), keeping the picture point under center in place.
     */
    public synchronized void zoom(float ratio, PointF center) {
        // Worked case: view 800x600, scale 1, no pan, center (600, 300), ratio 2. newScale is 2
        // and cx is 200, so panX = 200 - 200 * 2 = -200. The picture point that was 200 px right
        // of centre is now at 200 * 2 - 200 = 200, still under the finger.
        float newScale = Math.max(1.0f, Math.min(MAX_ZOOM, scale * ratio));
        float cx = center.x - viewWidth / 2f;
        float cy = center.y - viewHeight / 2f;
        panX = cx - (cx - panX) * newScale / scale;
        panY = cy - (cy - panY) * newScale / scale;
        scale = newScale;
        clampPan();
    }

    private void clampPan() {
        // At scale s the picture is s times the view, so it may move (s - 1) * size / 2 each way
        // before an edge shows. Scale 2 on an 800 px wide view allows panX from -400 to 400; at
        // scale 1 the pan is forced to 0.
        float maxX = (scale - 1) * viewWidth / 2;
        float maxY = (scale - 1) * viewHeight / 2;
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
    }

    /**
     * Writes the current frame to external storage + dir + name + ext as a JPEG; nothing without
     * storage or before the first frame.
     */
    public void saveFrameAsJpeg(String dir, String name, String ext) {
        if (!StorageChecker.isExternalStorageAvailable())
            return;
        // The conversion runs on the calling thread while holding the renderer's lock, so drawing
        // waits for it.
        Bitmap bitmap = frameToBitmap();
        if (bitmap == null)
            return;
        // dir and name are joined by plain concatenation, so dir needs a leading and a trailing
        // slash, as DEVICE_PICTURE_DIR has.
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + dir;
        try {
            new File(savePath).mkdirs();
            FileOutputStream fOut = new FileOutputStream(savePath + name + ext);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recycled whether or not the write succeeded; the bitmap is not used after this.
        bitmap.recycle();
    }

    /**
     * Keeps the current frame as the device's picture (see DEVICE_PICTURE_DIR).
     */
    public void saveDevicePicture(String uuid) {
        if (TextUtils.isEmpty(uuid))
            return;
        saveFrameAsJpeg(DEVICE_PICTURE_DIR, uuid, ".jpg");
    }

    synchronized Bitmap frameToBitmap() {
        if (frame == null)
            return null;
        int w = frameWidth, h = frameHeight;
        int[] argb = new int[w * h];
        int uBase = w * h, vBase = uBase + (w / 2) * (h / 2);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = (frame[row * w + col] & 0xff) - 16;
                // Each 2x2 block of Y samples shares one U and one V sample: for w 4, row 3, col 2
                // reads chroma index (3 / 2) * 2 + 2 / 2 = 3.
                int uv = (row / 2) * (w / 2) + col / 2;
                int d = (frame[uBase + uv] & 0xff) - 128;
                int e = (frame[vBase + uv] & 0xff) - 128;
                // Same BT.601 maths as the shader, in 8.8 fixed point (298 / 256 ≈ 1.164, 409 /
                // 256 ≈ 1.598) with +128 for rounding. Y 235 with U and V 128 gives (298 * 219 +
                // 128) >> 8 = 255, which is white; Y 16 gives 0.
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                argb[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread for each new context, so the program and textures are rebuilt here
        // instead of being kept from an earlier context.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        for (int i = 0; i < 3; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // OpenGL ES 2.0 needs linear filtering without mipmaps and clamp-to-edge wrapping for
            // textures whose sides are not powers of two, such as the planes of a 640x480 frame.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Native-order direct buffer for the client-side vertex array. put leaves position at the
        // end, and onDrawFrame sets it before each use.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // a new GL context has empty textures: upload the kept frame again
        synchronized (this) {
            frameChanged = frame != null;
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
        // The pan limits depend on the view size, so a resize can push the current pan out of
        // range.
        clampPan();
    }

    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        float scaleNow, offsetX, offsetY;
        int w, h;
        boolean upload;
        synchronized (this) {
            // Without a frame or a view size, the view stays cleared to black.
            if (frame == null || viewWidth == 0 || viewHeight == 0)
                return;
            w = frameWidth;
            h = frameHeight;
            upload = frameChanged;
            // The frame is copied into planes while the lock is held, so a setPendingFrame
            // arriving during the GL upload cannot mix two frames.
            if (upload) {
                if (planes == null || planes.capacity() != frame.length)
                    planes = ByteBuffer.allocateDirect(frame.length);
                planes.clear();
                planes.put(frame);
                frameChanged = false;
            }
            scaleNow = scale;
            // view pixels to clip space (y up)
            offsetX = 2 * panX / viewWidth;
            offsetY = -2 * panY / viewHeight;
        }
        GLES20.glUseProgram(program);
        // Chroma rows are w / 2 bytes, which need not be a multiple of the default 4-byte unpack
        // alignment; for example, w 100 gives 50-byte rows.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Plane offsets within planes; for 640x480 they are 0, 307200 and 384000.
        int[] planeStart = {0, w * h, w * h + (w / 2) * (h / 2)};
        String[] samplers = {"sY", "sU", "sV"};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            if (upload) {
                planes.position(planeStart[i]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, i == 0 ? w : w / 2,
                        i == 0 ? h : h / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes);
            }
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uScale"), scaleNow, scaleNow);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uOffset"), offsetX, offsetY);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // A stride of 16 bytes is four floats per vertex: aPosition reads floats 0-1, and
        // aTexCoord, after position(2), reads floats 2-3.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
