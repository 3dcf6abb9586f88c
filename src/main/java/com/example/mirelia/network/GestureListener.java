/*
 * Turns scroll gestures into direction codes for IGestureInterface and forwards single taps.
 * Scroll callbacks are throttled by one 500 ms window shared by horizontal and vertical movement.
 */
package com.example.mirelia.network;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureListener extends GestureDetector.SimpleOnGestureListener{
    private Context context;
    private IGestureInterface callback;

    public void setGestureCallback(IGestureInterface instance){
        callback = instance;
    }
    long lastScrollTime = 0;
    long scrollTime = 0;

    /**
     * Codes come from the net displacement between e1 and e2: rightward 2, leftward 1, downward 4,
     * upward 3. The axis with the larger step distance wins, and equal distances trigger nothing.
     * A handled horizontal scroll returns true, while vertical ones fall through to super. Events
     * at 1000 ms and 1400 ms yield one callback, since 400 is not over 500.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(callback == null)
            return false;
        if(Math.abs(distanceX) > Math.abs(distanceY)){
            scrollTime = System.currentTimeMillis();
            if(scrollTime - lastScrollTime > 500){
                lastScrollTime = scrollTime;
                // The window is consumed even when either event is null and no callback fires.
                if(e2 != null && e1 != null){
                    if(e2.getX() - e1.getX() > 0) {
                        callback.onScroll(2);
                        return true;
                    }else {
                        callback.onScroll(1);
                        return true;
                    }
                }
            }
        }

        if(Math.abs(distanceY) > Math.abs(distanceX)){
            scrollTime = System.currentTimeMillis();
            if(scrollTime - lastScrollTime > 500){
                lastScrollTime = scrollTime;
                if(e2 != null && e1 != null){
                    if(e2.getY() - e1.getY() > 0) {
                        callback.onScroll(4);
                    }else {
                        callback.onScroll(3);
                    }
                }
            }
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * Every tap calls onSingleDown when a callback is set, then defers to super for the return
     * value.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        if(callback != null)
            callback.onSingleDown();
        return super.onSingleTapUp(e);
    }
}
