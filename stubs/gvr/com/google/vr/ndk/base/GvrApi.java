/*
 * Stand-in for the Google VR SDK's GvrApi, which no registry here serves. There is no native GVR
 * context behind it, so its handle is 0.
 */
package com.google.vr.ndk.base;

public class GvrApi {
    /**
     * The real GvrApi returns a non-zero native gvr_context pointer.
     */
    public long getNativeGvrContext() {
        return 0;
    }
}
