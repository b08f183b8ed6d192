/*
 * Stand-in for the Google VR SDK's Eye, which no registry here serves: its type, its view matrix
 * and a perspective projection of a fixed field of view over its aspect ratio.
 */
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class Eye {
    public static class Type {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private static final float FIELD_OF_VIEW_Y = 90f;

    private final int type;
    private final float[] eyeView;
    private final float aspect;

    public Eye(int type, float[] eyeView, float aspect) {
        this.type = type;
        this.eyeView = eyeView;
        this.aspect = aspect;
    }

    public int getType() {
        return type;
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        float[] perspective = new float[16];
        // This is fixed at 90° here, whereas the real Eye's projection follows the viewer's
        // per-eye field of view.
        Matrix.perspectiveM(perspective, 0, FIELD_OF_VIEW_Y, aspect, zNear, zFar);
        return perspective;
    }
}
