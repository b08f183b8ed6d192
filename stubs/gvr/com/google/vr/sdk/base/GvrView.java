/*
 * Stand-in for the Google VR SDK's GvrView, which no registry here serves. A real app builds
 * against the Google VR SDK instead. A GLSurfaceView on GLES 2 that drives a StereoRenderer: each
 * frame one MONOCULAR eye over the whole surface, or a LEFT then a RIGHT eye, each over half of it,
 * while stereo mode is on. There is no head tracker and no lens distortion.
 */
package com.google.vr.sdk.base;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GvrView extends GLSurfaceView {
    /**
     * Half the distance between the eyes, in meters.
     */
    private static final float HALF_EYE_DISTANCE = 0.032f;

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private StereoRenderer stereoRenderer;
    private volatile boolean stereoModeEnabled;
    private volatile boolean paused;
    private float aspect = 1f;

    public GvrView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
    }

    public GvrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }

    public void setRenderer(final StereoRenderer renderer) {
        stereoRenderer = renderer;
        super.setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                aspect = (float) width / height;
                renderer.onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // A paused GL thread draws no frame.
                if (paused) {
                    return;
                }
                // The real GvrView fills this from its head tracker. Here the renderer gets
                // whatever a new HeadTransform holds.
                HeadTransform headTransform = new HeadTransform();
                renderer.onNewFrame(headTransform);
                float[] headView = headTransform.getHeadView();
                if (stereoModeEnabled) {
                    // No per-eye viewport is set here, only half the aspect is passed: 1280x720
                    // gives 0.89 per eye. The real GvrView renders each eye into its own region
                    // before distortion.
                    renderer.onDrawEye(new Eye(Eye.Type.LEFT, eyeView(headView, HALF_EYE_DISTANCE), aspect / 2));
                    renderer.onDrawEye(new Eye(Eye.Type.RIGHT, eyeView(headView, -HALF_EYE_DISTANCE), aspect / 2));
                } else {
                    renderer.onDrawEye(new Eye(Eye.Type.MONOCULAR, headView, aspect));
                }
                renderer.onFinishFrame(new Viewport());
            }
        });
    }

    private static float[] eyeView(float[] headView, float offsetX) {
        float[] eyeView = new float[16];
        Matrix.translateM(eyeView, 0, headView, 0, offsetX, 0, 0);
        return eyeView;
    }

    public void setStereoModeEnabled(boolean enabled) {
        stereoModeEnabled = enabled;
    }

    public boolean getStereoModeEnabled() {
        return stereoModeEnabled;
    }

    /**
     * This is ignored here, while the real GvrView can show its transition screen.
     */
    public void setTransitionViewEnabled(boolean enabled) {
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    public void shutdown() {
        if (stereoRenderer != null) {
            stereoRenderer.onRendererShutdown();
        }
    }
}
