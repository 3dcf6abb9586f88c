/*
 * Drives OpenGLDrawer and ZoomSurfaceView with synthetic touch streams, then checks zoom, pan, tap
 * and swipe handling by reading their render state through reflection. touch builds a MotionEvent
 * for one or two fingers and dispatches it; drag and pinch put touches together into complete
 * gestures. Each new gesture's down time moves a second forward so the views see separate
 * gestures.
 */
package com.example.mirelia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    private final List<String> seen = new ArrayList<>();
    /**
     * Moves forward by 1000 ms on every ACTION_DOWN, so consecutive gestures start a second apart.
     */
    private long downTime;

    // one or two fingers at (x0, y0) and (x1, y1); action carries the pointer index for POINTER_DOWN/UP
    private boolean touch(View v, int action, float... xy) {
        // xy holds x,y pairs, so two values give one finger and four values give two.
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (action == MotionEvent.ACTION_DOWN)
            downTime += 1000;
        // Every event is stamped 20 ms after the current gesture's down time.
        MotionEvent e = MotionEvent.obtain(downTime, downTime + 20, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0);
        boolean handled = v.dispatchTouchEvent(e);
        e.recycle();
        return handled;
    }

    private void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    private void pinch(View v, float from, float to) {
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        // Pointer index 1 is shifted into the action so the second finger goes down. It then moves
        // from a distance of from to a distance of to from finger 0, which stays at (100, 100),
        // and lifts; finger 0 finally lifts at (300, 300).
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100 + from, 100);
        touch(v, MotionEvent.ACTION_MOVE, 100, 100, 100 + to, 100);
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100 + to, 100);
        touch(v, MotionEvent.ACTION_UP, 300, 300);
    }

    @Test
    public void videoGesturesPanZoomAndTap() {
        OpenGLDrawer drawer = new OpenGLDrawer(RuntimeEnvironment.getApplication());
        drawer.setOnSingleTouchListener(() -> seen.add("tap"));
        // m_render is read by reflection so its scale and pan fields can be checked.
        YuvRenderer render = ReflectionHelpers.getField(drawer, "m_render");
        render.onSurfaceChanged(null, 640, 480); // the GL thread's call once the view is laid out
        drawer.Start(false, false);
        pinch(drawer, 100, 200);
        drag(drawer, 10, 10, 12, 12);
        // Before any frame is drawn, the gestures change nothing: scale stays 1 and no tap is
        // reported.
        assertEquals(1.0f, render.scale, 0f); // before the first frame: default handling
        assertTrue(seen.isEmpty());

        drawer.DrawYUV(new byte[64 * 48 * 3 / 2], 64, 48, 64 * 48 * 3 / 2);
        pinch(drawer, 100, 200); // 100 px apart to 200 px, centred on (200, 100)
        // Going from 100 to 200 px apart doubles the scale to 2.
        assertEquals(2.0f, render.scale, 1e-4f);
        assertEquals(120f, render.panX, 1e-3f);
        assertEquals(140f, render.panY, 1e-3f);
        drag(drawer, 100, 100, 150, 130); // 50 px: a pan, not a tap
        // At scale 2 the pan follows the finger unscaled: 120 + 50 = 170 and 140 + 30 = 170.
        assertEquals(170f, render.panX, 1e-3f);
        assertEquals(170f, render.panY, 1e-3f);
        assertTrue(seen.isEmpty());
        // A move of 49 px on each axis counts as a tap, while the 50 px move above did not; panX
        // becomes 170 + 49 = 219.
        drag(drawer, 10, 10, 59, 59); // 49 px: pans and is a tap
        assertEquals(1, seen.size());

        pinch(drawer, 5, 500); // second finger under 10 px: no zoom, finger 0 still: no pan
        assertEquals(2.0f, render.scale, 1e-4f);
        assertEquals(219f, render.panX, 1e-3f);
        pinch(drawer, 100, 1000);
        // A spread from 100 to 1000 px would give 20, but the scale is capped at 4.0.
        assertEquals(4.0f, render.scale, 1e-4f);
        drag(drawer, 0, 0, 5000, -5000); // the picture still covers the view
        // Pan is clamped so the picture still covers the 640×480 view: at scale 4 the limits are
        // 640×(4−1)/2 = 960 and 480×(4−1)/2 = 720.
        assertEquals(960f, render.panX, 1e-3f);
        assertEquals(-720f, render.panY, 1e-3f);
        // Shrinking the spread from 400 to 10 px would give 0.1; the scale stops at the 1.0 floor,
        // where the clamp forces the pan back to 0.
        pinch(drawer, 400, 10);
        assertEquals(1.0f, render.scale, 1e-4f);
        assertEquals(0f, render.panX, 1e-3f);
    }

    @Test
    public void shakeHeadGesturesReachTheCaller() {
        OpenGLDrawer drawer = new OpenGLDrawer(RuntimeEnvironment.getApplication());
        drawer.setDeviceType("0");
        drawer.Start(false, true);
        drawer.setIGestureInterface(new IGestureInterface() {
            public void onScroll(int direction) {
                seen.add("scroll " + direction);
            }

            public void onSingleDown() {
                seen.add("down");
            }
        });
        drawer.DrawYUV(new byte[64 * 48 * 3 / 2], 64, 48, 64 * 48 * 3 / 2);
        // Each row drags from (x0, y0) to (x1, y1): left, right, up and down by 200 px with a
        // little drift, expected to report directions 1 to 4 in that order.
        float[][] moves = {{300, 200, 100, 210}, {100, 200, 300, 190}, {200, 300, 210, 100}, {200, 100, 190, 300}};
        for (int i = 0; i < 4; i++) {
            long deadline = System.currentTimeMillis() + 2000; // one report per 500 ms
            // Drags repeat until a report arrives, because reports come at most once per 500 ms;
            // the 2 s deadline bounds the loop.
            while (seen.size() == i && System.currentTimeMillis() < deadline)
                drag(drawer, moves[i][0], moves[i][1], moves[i][2], moves[i][3]);
            assertEquals("scroll " + (i + 1), seen.get(i));
        }
        // A drag with no movement must report onSingleDown and no further scroll.
        drag(drawer, 50, 50, 50, 50);
        assertEquals("down", seen.get(4));
        assertEquals(5, seen.size());
    }

    @Test
    public void zoomSurfaceViewZoomsWithinBoundsAndTaps() {
        ZoomSurfaceView view = new ZoomSurfaceView(RuntimeEnvironment.getApplication(), null); // as a layout inflates it
        // The view is given a parent, as happens when a layout inflates it.
        new LinearLayout(RuntimeEnvironment.getApplication()).addView(view);
        view.setSingleTouchListener(() -> seen.add("tap"));
        // the host calls the holder's callbacks once the surface is there
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(view.getHolder(), 0, 640, 480);
        }
        view.setBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)); // max zoom 8
        // the stand-in surface gives no canvas: read the picture part it draws
        Rect src = ReflectionHelpers.getField(view, "srcRect");
        assertEquals(new Rect(0, 0, 640, 480), src);
        pinch(view, 100, 200);
        // Scale 2 on 640×480 shows a centred 320×240 source area, from (160, 120) to (480, 360).
        assertEquals(new Rect(160, 120, 480, 360), src);
        drag(view, 100, 100, 150, 100); // the picture follows the finger
        // A 50 px drag to the right moves the source area 50 px left, from 160 to 110.
        assertEquals(new Rect(110, 120, 430, 360), src);
        assertTrue(seen.isEmpty());
        pinch(view, 100, 1000);
        // A spread from 100 to 1000 px would exceed the maximum of 8, so the width stops at 640/8
        // = 80 px.
        assertEquals(80, src.width());
        pinch(view, 500, 10);
        // Zooming out past 1 snaps back to the whole picture.
        assertEquals(new Rect(0, 0, 640, 480), src);
        drag(view, 10, 10, 40, 40);
        // A 30 px drag at scale 1 counts as a tap.
        assertEquals(1, seen.size());
    }
}
