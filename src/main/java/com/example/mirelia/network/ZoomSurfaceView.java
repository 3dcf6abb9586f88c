/*
 * Draws the latest bitmap on a SurfaceView and lets the user pan with one finger, pinch to zoom,
 * and tap. srcRect picks the part of the image shown around centerX/centerY, and dstRect picks the
 * area of the view it fills. resetZoom, computeDisplayRect and clampToBounds recompute both rects
 * when the view size, image size or scale changes. Bitmap updates, drag, zoom, resize and drawing
 * hold a lock on the class object, shared by all instances, so none of them interleave.
 */
package com.example.mirelia.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class ZoomSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    /**
     * 手指按下的点为(x1, y1)手指离开屏幕时的点为(x2, y2) 设定的阈值的量的大小
     **/
    PointF startPoint = new PointF();
    /**
     * Updated at the start of every touch event, so on ACTION_UP it holds the lift position. It is
     * compared with startPoint to tell a tap from a drag.
     */
    PointF currentPoint = new PointF();
    private static final int ACTION_NONE = 0;
    private static final int ACTION_DRAG = 1;
    private static final int ACTION_ZOOM = 2;

    /**
     * Becomes drag on the first finger, and zoom when a second finger lands more than 10 pixels
     * away. It returns to none when an extra finger lifts. ACTION_MOVE uses it to choose between
     * panning and zooming.
     */
    private int mode = ACTION_NONE;

    /**
     * The starting value of maxScale; resetZoom replaces it.
     */
    private static final float DEFAULT_MAX_SCALE = 4.0f;
    private static final float MIN_ZOOM = 1.0f;
    private static final float DEFAULT_ZOOM = 1.0f;
    private float maxScale = DEFAULT_MAX_SCALE;
    /**
     * Magnification over the fitted size. 1 shows the whole image letterboxed, and zoomImage keeps
     * it between MIN_ZOOM and maxScale.
     */
    private float scale = DEFAULT_ZOOM;

    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    /**
     * Image pixel coordinates of the point shown at the middle of srcRect.
     */
    private int centerX;
    private int centerY;

    int viewHeight;
    int viewWidth;
    int imageHeight;
    int imageWidth;
    private PointF lastTouch = new PointF();
    /**
     * zoomImage divides by this, so it is only used after ACTION_POINTER_DOWN has set it above 10.
     */
    private float lastDistance = 0;
    private float pendingScale = 0;
    private static final int MID_LEVEL = 127;

    private SurfaceHolder surfaceHolder = null;
    private ColorMatrix colorMatrix;
    private Bitmap bitmap;
    OnSingleTouchListener singleTouchListener;
    private Context context;


    public ZoomSurfaceView(Context context) {
        super(context);
        System.gc();
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        setOnTouchListener(this);
        if (colorMatrix == null) {
            colorMatrix = new ColorMatrix();
        }
        this.context = context;
    }

    public ZoomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        setOnTouchListener(this);
        this.context = context;
    }


    /**
     * 根据像素点数组创建bitmap
     *
     * @param pBmpBuffer 像素点数组
     * @param nWidth     图片宽度
     * @param nHeight    图片高度
     */
    public Bitmap createBitmap(int[] pBmpBuffer, int nWidth, int nHeight) {
        // The stride equals nWidth, so the array is read row by row and must hold at least nWidth
        // * nHeight colors.
        return Bitmap.createBitmap(pBmpBuffer, 0, nWidth, nWidth, nHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * 显示像素点
     */
    void showPixels(int[] pBmpBuffer, int nWidth, int nHeight) {
        if (null != pBmpBuffer) {
            // Each call builds a new bitmap. A null array is ignored, and the previous frame stays
            // on screen.
            bitmap = createBitmap(pBmpBuffer, nWidth, nHeight);
            setBitmap(bitmap);
        }
    }

    private void resetZoom() {
        // Example: a 1280x720 image in a 1920x1080 view gives min(0.667, 0.667) * 8 = 5.33. A
        // 640x480 image in a 1080x1920 view gives 0.25 * 8 = 2. Results below 1 are raised to 1.
        maxScale = Math.max(MIN_ZOOM, 8.0f * Math.min(imageHeight * 1.0f / viewHeight, imageWidth * 1.0f / viewWidth));
        scale = 1.0f;
        centerX = imageWidth / 2;
        centerY = imageHeight / 2;
        computeDisplayRect();
    }

    /**
     * Keeps srcRect's size and slides it back inside the image, moving the center to match.
     * Example: a 426-wide rect with centerX 100 would start at -113, so centerX becomes 213 and
     * the rect spans 0 to 426.
     */
    private void clampToBounds() {
        int w = srcRect.right - srcRect.left;
        int h = srcRect.bottom - srcRect.top;

        if (centerX - w / 2 < 0) {
            centerX = w / 2;
            srcRect.left = 0;
            srcRect.right = w;
        } else if (centerX + w / 2 >= imageWidth) {
            centerX = imageWidth - w / 2;
            srcRect.right = imageWidth;
            srcRect.left = srcRect.right - w;
        } else {
            srcRect.left = centerX - w / 2;
            srcRect.right = srcRect.left + w;
        }

        if (centerY - h / 2 < 0) {
            centerY = h / 2;
            srcRect.top = 0;
            srcRect.bottom = h;
        } else if (centerY + h / 2 >= imageHeight) {
            centerY = imageHeight - h / 2;
            srcRect.bottom = imageHeight;
            srcRect.top = srcRect.bottom - h;
        } else {
            srcRect.top = centerY - h / 2;
            srcRect.bottom = srcRect.top + h;
        }
    }

    private void computeDisplayRect() {
        // Fits the whole image into the view keeping its aspect ratio, then enlarges that area by
        // scale up to the view size. srcRect is then sized to match the area's aspect ratio.
        // Example: a 640x480 image in a 1920x1080 view fits as 1440x1080. At scale 2 the area caps
        // at 1920x1080, and srcRect becomes 426x240 around the center.
        float imageRatio = imageWidth * 1.0f / imageHeight;
        float surfaceRatio = viewWidth * 1.0f / viewHeight;

        int w, h;
        if (imageRatio < surfaceRatio) {
            h = viewHeight;
            w = (int) (h * imageRatio);
        } else {
            w = viewWidth;
            h = (int) (w / imageRatio);
        }

        if (scale > 1) {
            w = Math.min(viewWidth, (int) (w * scale));
            h = Math.min(viewHeight, (int) (h * scale));
        } else {
            // Values at or below 1 snap to 1, so the image is never drawn smaller than its fitted
            // size.
            scale = 1;
        }

        dstRect.left = (viewWidth - w) / 2;
        dstRect.top = (viewHeight - h) / 2;
        dstRect.right = dstRect.left + w;
        dstRect.bottom = dstRect.top + h;

        float curImageRatio = w * 1.0f / h;

        int curWidth, curHeight;
        if (curImageRatio > imageRatio) {
            curHeight = (int) (imageHeight / scale);
            curWidth = (int) (curHeight * curImageRatio);
        } else {
            curWidth = (int) (imageWidth / scale);
            curHeight = (int) (curWidth / curImageRatio);
        }

        // Centered with no bounds check; zoomImage runs clampToBounds afterwards.
        srcRect.left = centerX - curWidth / 2;
        srcRect.top = centerY - curHeight / 2;
        srcRect.right = srcRect.left + curWidth;
        srcRect.bottom = srcRect.top + curHeight;
    }

    public void setMaxScale(float value) {
        maxScale = value;
    }

    public void setBitmap(Bitmap newBitmap) {
        if (newBitmap == null)
            return;
        synchronized (ZoomSurfaceView.class) {
            bitmap = newBitmap;

            // Only a change of image size resets zoom, so same-sized frames keep the current pan
            // and zoom.
            if (imageHeight != bitmap.getHeight() || imageWidth != bitmap.getWidth()) {
                imageHeight = bitmap.getHeight();
                imageWidth = bitmap.getWidth();
                resetZoom();
            }

            drawFrame();
        }
    }

    private void drawFrame() {
        synchronized (ZoomSurfaceView.class) {
            try {

                if (bitmap != null) {

                    // lockCanvas returns null while the surface is not ready, and that frame is
                    // then not drawn.
                    Canvas canvas = this.getHolder().lockCanvas();

                    if (canvas != null) {
                        canvas.drawColor(Color.BLACK);
                        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                        this.getHolder().unlockCanvasAndPost(canvas);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    public void setDeviceUid(String mDeviceUid) {

    }

    private void dragImage(MotionEvent event) {
        synchronized (ZoomSurfaceView.class) {
            PointF currentPoint = new PointF();
            currentPoint.set(event.getX(), event.getY());

            int offsetX = (int) currentPoint.x - (int) lastTouch.x;
            int offsetY = (int) currentPoint.y - (int) lastTouch.y;

            lastTouch = currentPoint;

            // Subtracting the finger movement makes the image follow the finger: moving right 30
            // pixels brings content 30 pixels further left into view.
            centerX = centerX - offsetX;
            centerY = centerY - offsetY;

            clampToBounds();
            drawFrame();
        }
    }

    private void zoomImage(MotionEvent event) {
        synchronized (ZoomSurfaceView.class) {
            float newDist = spacing(event);

            // Example: fingers going from 200 to 300 pixels apart give a ratio of 1.5, so scale 2
            // becomes 3 before the limits below are applied.
            float ratio = newDist / lastDistance;
            lastDistance = newDist;

            this.scale *= ratio;
            this.scale = Math.max(MIN_ZOOM, Math.min(this.scale, maxScale));

            computeDisplayRect();
            // computeDisplayRect centers srcRect on the old center, so this pulls it back inside
            // the image when zooming out near an edge.
            clampToBounds();

            drawFrame();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        currentPoint.x = event.getX();
        currentPoint.y = event.getY();

        float currentDistance;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startPoint.x = event.getX();
                startPoint.y = event.getY();
                lastTouch.set(event.getX(), event.getY());
                mode = ACTION_DRAG;
                // Keeps the parent view from taking over the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                currentDistance = spacing(event);
                // A spacing of 10 pixels or less keeps drag mode, which also keeps lastDistance
                // from becoming a tiny divisor.
                if (currentDistance > 10f) {
                    mode = ACTION_ZOOM;
                    lastDistance = currentDistance;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ACTION_DRAG) {
                    dragImage(event);

                } else {
                    // spacing reads the second pointer, so with one finger down the zoom step is
                    // skipped.
                    if (event.getPointerCount() == 1) {
                        return true;
                    }
                    zoomImage(event);

                }
                this.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                float thresholdDistance = 50f;
                // A lift within 50 pixels of the press on both axes counts as a tap.
                boolean isPoint = (Math.abs(startPoint.x - currentPoint.x) < thresholdDistance)
                        && (Math.abs(startPoint.y - currentPoint.y) < thresholdDistance);
                if (isPoint) {
                    notifySingleTouch();
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // With one finger left, mode none makes ACTION_MOVE return early, so movement is
                // ignored until the next press.
                mode = ACTION_NONE;
                break;
            default:
                break;
        }
        // Always consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        synchronized (ZoomSurfaceView.class) {
            // The new size is recorded before resetZoom recomputes both rects, which drops any pan
            // or zoom.
            dstRect.set(0, 0, width, height);
            viewHeight = height;
            viewWidth = width;

            resetZoom();

            if (bitmap != null) {
                drawFrame();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    public void notifySingleTouch() {
        if (singleTouchListener != null) {
            singleTouchListener.onSingleTouch();
        }
    }

    public void setSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
        this.singleTouchListener = onSingleTouchListener;
    }

}
