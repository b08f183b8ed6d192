/*
 * Receives the single taps that LeTouchHelper detects on finger up.
 */
package com.letv.pano.vrlib.gesture;

import android.view.MotionEvent;

public interface IGestureListener {
    void onClick(MotionEvent e);
}
