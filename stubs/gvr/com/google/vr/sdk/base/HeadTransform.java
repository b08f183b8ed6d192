/*
 * Stand-in for the Google VR SDK's HeadTransform, which no registry here serves. There is no head
 * tracker, so the head view is the identity.
 */
package com.google.vr.sdk.base;

import android.opengl.Matrix;

/**
 * Each call allocates a new 16-float identity matrix, whereas the SDK's method fills an array the
 * caller passes.
 */
public class HeadTransform {
    public float[] getHeadView() {
        float[] headView = new float[16];
        Matrix.setIdentityM(headView, 0);
        return headView;
    }
}
