/*
 * Every event given to handleTouchEvent goes to both detectors, and only the GestureDetector's
 * answer is returned. Each callback reads its listener field at the moment it fires, so listeners
 * can be set or swapped at any time, and a null listener just drops the event.
 */
package com.letv.pano.vrlib.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touch events into taps (onClick), drags (onDrag) and pinches (onPinch). Must be created
 * and fed on a thread with a Looper.
 */
public class LeTouchHelper {
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private IGestureListener gestureListener;
    private IAdvanceGestureListener advanceGestureListener;

    public LeTouchHelper(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the gesture, so that the moves that follow come here too.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onClick(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (advanceGestureListener != null) {
                    advanceGestureListener.onDrag(distanceX, distanceY);
                }
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (advanceGestureListener != null) {
                    // The factor is the span ratio between consecutive events. Fingers going from
                    // 200 px to 220 px apart give 1.1.
                    advanceGestureListener.onPinch(detector.getScaleFactor());
                }
                return true;
            }
        });
    }

    public void setGestureListener(IGestureListener listener) {
        gestureListener = listener;
    }

    public void setAdvanceGestureListener(IAdvanceGestureListener listener) {
        advanceGestureListener = listener;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        // The scale detector runs first and its result is ignored. A two-finger move can therefore
        // reach onPinch and, through the focus point's scroll, onDrag as well.
        scaleGestureDetector.onTouchEvent(event);
        // Because onDown returns true, a DOWN gives true here, which keeps the rest of the gesture
        // coming to this view.
        return gestureDetector.onTouchEvent(event);
    }
}
