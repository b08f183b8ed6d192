/*
 * Wraps one native panorama renderer handle and forwards each call to a JNI method, with that
 * handle as the first argument. createRender must run first: until then the handle is 0, and
 * destoryRender does not reset it afterwards. The views call the GL work (initializeGL, drawFrame,
 * texture uploads) from their GL thread.
 */
package com.letv.pano;

import android.content.Context;

class VRWarpper {

    /**
     * Native renderer handle returned by nativeCreateRenderer and passed to every native call.
     */
    private long render;


    static {
        // Loaded once, when the class is first used, in this order. If a library is missing,
        // System.loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("gvr");
        System.loadLibrary("lePano_jni");
    }

    public long createRender(ClassLoader appClassLoader, Context applicationContext, long nativeGvrContext) {
        // The handle is kept for later calls and also returned to the caller.
        render = nativeCreateRenderer(appClassLoader, applicationContext, nativeGvrContext);

        return render;
    }

    public void destoryRender() {
        nativeDestroyRenderer(render);
    }

    public void initializeGL() {
        nativeInitializeGl(render);
    }

    public long drawFrame() {
        return nativeDrawFrame(render);
    }

    public void onTriggerEvent() {
        nativeOnTriggerEvent(render);
    }

    public void onPause() {
        nativeOnPause(render);
    }

    public void onResume() {
        nativeOnResume(render);
    }

    /**
     * VRView.initGL treats a negative result as "no texture".
     */
    public int getTexture() {
        return nativeGetTexture(render);
    }

    public void setTouchYawRadian(float radianX, float radianY) {
        nativeSetTouchYawRadian(render, radianX, radianY);
    }

    public void resetTouchYawRadian() {
        nativeResetTouchYawRadian(render);
    }

    /**
     * Returns the native status code unchanged.
     */
    public int updateTextureFromPointer(long yuv_data_address, int width, int height) {
        return nativeUpdateTextureFromPointer(render, yuv_data_address, width, height);
    }

    public int setFrameFormat(int format) {
        return nativeSetFrameFormat(render, format);
    }


    public void setStereoModeEnabled(boolean enable) {
        nativeSetStereoModeEnabled(render, enable);
    }

    /**
     * Uploads the buffer at the given address into three separate textures, whose ids the caller
     * supplies.
     */
    public void pointerToTexture(long YUVDataAddress, int width, int height, int YTextureID, int UTextureID, int VTextureID) {
        nativePointerToTexture(render, YUVDataAddress, width, height, YTextureID, UTextureID, VTextureID);
    }

    public void setHeadTransformOn(boolean on) {
        nativeSetHeadTransformOn(render, on);
    }

    private native long nativeCreateRenderer(ClassLoader appClassLoader, Context applicationContext, long nativeGvrContext);

    private native void nativeDestroyRenderer(long render);

    private native void nativeInitializeGl(long render);

    private native long nativeDrawFrame(long render);

    private native void nativeOnTriggerEvent(long render);

    private native void nativeOnPause(long render);

    private native void nativeOnResume(long render);

    private native int nativeGetTexture(long render);


    private native void nativeSetTouchYawRadian(long render, float radianX, float radianY);
    private native void nativeResetTouchYawRadian(long render);

    private native int nativeUpdateTextureFromPointer(long render, long yuv_data_address, int width, int height);

    private native int nativeSetFrameFormat(long render, int format);
    private native void nativeSetStereoModeEnabled(long render, boolean enable);
    private native void nativeSetHeadTransformOn(long render, boolean on);
    private native void nativePointerToTexture(long render, long YUVDataAddress, int width, int height, int YTextureID, int UTextureID, int VTextureID);
}
