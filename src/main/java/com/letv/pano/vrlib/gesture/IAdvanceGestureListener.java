/*
 * Sink for LeTouchHelper's drags and pinches. The pinch scale is the ratio to the previous touch
 * event.
 */
package com.letv.pano.vrlib.gesture;

public interface IAdvanceGestureListener {
    /**
     * The scroll's distances since the last call, in pixels, as GestureDetector gives them.
     */
    void onDrag(float distanceX, float distanceY);

    void onPinch(float scale);
}
