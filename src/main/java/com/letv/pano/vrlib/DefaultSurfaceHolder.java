/*
 * A SurfaceHolder whose callbacks are never registered, whose setters do nothing and whose getters
 * report no surface, no frame and no creation in progress.
 */
package com.letv.pano.vrlib;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * A SurfaceHolder with no surface of its own: every call does nothing, and getSurface and
 * lockCanvas give null.
 */
public class DefaultSurfaceHolder implements SurfaceHolder {
    /**
     * The callback is not stored, so surfaceCreated, surfaceChanged and surfaceDestroyed never
     * reach it.
     */
    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Canvas lockCanvas() {
        return null;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return null;
    }

    /**
     * Since lockCanvas never hands out a Canvas, there is nothing to post, and the argument is
     * ignored.
     */
    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        // A caller that reads the frame size from this holder must handle null.
        return null;
    }

    @Override
    public Surface getSurface() {
        return null;
    }
}
