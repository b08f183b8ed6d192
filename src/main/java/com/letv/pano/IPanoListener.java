/*
 * Callback contract for the panorama views. The tests show setSurface receives a Surface in RGBA
 * format and none in YUV420.
 */
package com.letv.pano;

import android.view.MotionEvent;
import android.view.Surface;

/**
 * Implemented by the app. It gets the Surface that the video decoder renders into, and the taps
 * on the panorama.
 */
public interface IPanoListener {
    void setSurface(Surface surface);

    void onSingleTapUp(MotionEvent e);
}
