/*
 * Declares the calls that LvrView and VRView share: frame format, video size, YUV buffer address,
 * listener registration, control and display mode switches, and touch forwarding.
 */
package com.letv.pano;

import android.view.MotionEvent;
import android.view.View;

interface IVRcontrol {
    void setFormat(int displayFormat);

    void setVideoSize(int width, int height);

    void registerPanolistener(IPanoListener panoListener);

    void setYUVData(long yuvData);

    int switchControllMode(int controllMode);

    int switchDisplayMode(int displayMode);

    boolean onPanoTouch(View v, MotionEvent event);
}
