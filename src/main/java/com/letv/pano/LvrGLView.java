/*
 * Renders a panorama inside a GvrView stereo view. Each eye is drawn through a LeProgram, either
 * from a SurfaceTexture whose Surface is handed to the registered IPanoListener (RGBA) or from a
 * raw YUV buffer address that VRWarpper uploads for every eye. Touches go through LeTouchHelper.
 * In touch mode a horizontal drag is stored as a damped yaw delta, which onDrawEye picks up on the
 * render thread under the view's monitor. onSurfaceCreated rebuilds the program and the
 * SurfaceTexture, so registerPanolistener and setFormat(FORMAT_TEXTURE_RGBA) must come before the
 * surface exists for the listener to receive a Surface.
 */
package com.letv.pano;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.vr.ndk.base.GvrApi;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;
import com.letv.pano.util.FPSHelper;
import com.letv.pano.vrlib.DefaultSurfaceHolder;
import com.letv.pano.vrlib.LeProgram;
import com.letv.pano.vrlib.gesture.IAdvanceGestureListener;
import com.letv.pano.vrlib.gesture.IGestureListener;
import com.letv.pano.vrlib.gesture.LeTouchHelper;

import javax.microedition.khronos.egl.EGLConfig;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LvrGLView extends GvrView {

    private static final String TAG = LvrGLView.class.getSimpleName();

    /**
     * Frame format codes are handed to LeProgram.setFrameFormat. RGBA is the default and is the
     * only format for which onSurfaceCreated builds a SurfaceTexture.
     */
    public static final int FORMAT_TEXTURE_RGBA = 0;

    public static final int FORMAT_TEXTURE_YUV420 = 1;

    public static final int FORMAT_FRAME_FORMAT_NUM = 2;


    /**
     * These are bit values, but the drag callback here applies rotation only when the mode equals
     * CONTROLL_MODE_TOUCH exactly.
     */
    public static final int CONTROLL_MODE_MOTION = 1;

    public static final int CONTROLL_MODE_TOUCH = 1 << 1;

    /**
     * Display mode codes are returned by switchDisplayMode and getDisplayMode. Only 102 turns
     * stereo rendering on.
     */
    public static final int DISPLAY_MODE_NORMAL = 101;

    public static final int DISPLAY_MODE_GLASS = 102;

    /**
     * Written by switchControllMode and read in the drag callback to decide whether a drag rotates
     * the view.
     */
    private int controllMode = CONTROLL_MODE_TOUCH;

    private IPanoListener panoListener;

    private LeProgram mProgram;

    private SurfaceTexture mSurfaceTexture;

    private Surface mSurface;

    private int displayFormat = FORMAT_TEXTURE_RGBA;

    /**
     * Head yaw in degrees, recomputed from the head transform at the start of every frame.
     */
    private float mAngle;

    private LeTouchHelper touchHelper;
    /**
     * Screen density turns drag distances from pixels into density-independent units before
     * damping.
     */
    private final float sDensity = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Scale from density-independent drag distance to radians of yaw, e.g. 10 units * 0.002 =
     * 0.02.
     */
    private final float sDamping = 0.002f;
    /**
     * deltaX is the latest damped drag, and lastDeltaX is the value onDrawEye last applied; both
     * are guarded by LvrGLView.this.
     */
    private float deltaX;
    private float lastDeltaX;

    private VRWarpper vrWarpper;

    private FPSHelper fpsHelper = new FPSHelper(30);

    private GvrApi gvrApi;

    public LvrGLView(Context context) {
        super(context);
        init();
    }

    public LvrGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private GvrApi getGvrApi() {
        return gvrApi;
    }

    private void init() {
        vrWarpper = new VRWarpper();
        // Asks for 8-bit RGBA with a 16-bit depth and an 8-bit stereo-independent stencil buffer;
        // stereo starts off, so getDisplayMode reports DISPLAY_MODE_NORMAL until switched.
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        setTransitionViewEnabled(false);
        setRenderer(new ViewStereoRenderer());
        setStereoModeEnabled(false);
        touchHelper = new LeTouchHelper(getContext());
        touchHelper.setGestureListener(new IGestureListener() {
            @Override
            public void onClick(MotionEvent e) {
                // Taps reach the listener only when one is registered; otherwise they are dropped.
                if (panoListener != null) {
                    panoListener.onSingleTapUp(e);
                }
            }
        });
        touchHelper.setAdvanceGestureListener(new IAdvanceGestureListener() {
            @Override
            public void onDrag(float distanceX, float distanceY) {
                if (controllMode == CONTROLL_MODE_TOUCH) {
                    // Overwrites the previous value rather than adding to it, so only the latest
                    // drag event is used. The lock pairs it with the read in onDrawEye.
                    synchronized (LvrGLView.this) {
                        // Example: a 30 px drag at density 3 gives 30 / 3 * 0.002 = 0.02.
                        deltaX = distanceX / sDensity * sDamping;
                    }
                }
            }

            @Override
            public void onPinch(float scale) {
            }
        });

    }


    /**
     * Returns a new DefaultSurfaceHolder on each call instead of the view's own holder.
     */
    public SurfaceHolder getHolder() {
        return new DefaultSurfaceHolder();
    }

    public Object getTag() {
        return "panoview";
    }


    public void registerPanolistener(IPanoListener panoListener) {
        this.panoListener = panoListener;
    }


    /**
     * Always reports the event as not consumed after passing it to the touch helper.
     */
    public boolean onPanoTouch(View v, MotionEvent event) {
        touchHelper.handleTouchEvent(event);
        return false;
    }


    @Override
    public void setStereoModeEnabled(boolean enabled) {
        super.setStereoModeEnabled(enabled);
        // Any stereo toggle resets the accumulated touch yaw, but only once the program exists.
        if (mProgram != null)
            mProgram.resetTouchYawRadian();
    }

    /**
     * Non-positive values are ignored and the current mode is returned, e.g. switchControllMode(0)
     * returns 2 by default.
     */
    public int switchControllMode(int controllMode) {
        if (controllMode > 0) {
            this.controllMode = controllMode;
        }
        return getControllMode();
    }


    public int switchDisplayMode(int displayMode) {
        if (displayMode > 0) {
            // Any positive value other than DISPLAY_MODE_GLASS selects mono rendering.
            if (displayMode == DISPLAY_MODE_GLASS) {
                setStereoModeEnabled(true);
            } else {
                setStereoModeEnabled(false);
            }
        }
        return getDisplayMode();
    }
    

    public int getDisplayMode() {
        // Derived from the stereo flag each time rather than stored separately.
        return getStereoModeEnabled() ? DISPLAY_MODE_GLASS : DISPLAY_MODE_NORMAL;
    }

    public int getControllMode() {
        return controllMode;
    }


    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible resumes rendering; every other visibility value pauses it.
        if (visibility == VISIBLE) {
            onResume();
        } else {
            onPause();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onResume();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching from the window shuts the view down and releases the frame surfaces.
        shutdown();
    }

    @Override
    public void shutdown() {
        // super.shutdown runs first. The fields are nulled after release so onNewFrame and
        // onDrawEye skip the released texture.
        super.shutdown();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    public int cmffps = 0;
    public int decoder;

    private class ViewStereoRenderer implements StereoRenderer {

        public ViewStereoRenderer() {
        }

        @Override
        public void onNewFrame(HeadTransform headTransform) {
            // Yaw comes from atan2 over the sums of head-view elements 8+12 and 10+14. For
            // example, sums of 1 and 1 give pi/4, stored as 45 degrees.
            float[] matrix = headTransform.getHeadView();
            final float yaw = (float) Math.atan2(
                    matrix[8] + matrix[12], matrix[10] + matrix[14]);
            mAngle = (float) Math.toDegrees(yaw);

            if (mSurfaceTexture != null) {
                // Latches the newest video frame once per frame, before either eye is drawn.
                mSurfaceTexture.updateTexImage();
            }
        }


        @Override
        public void onDrawEye(Eye eye) {
            // RGBA path: draws only while a SurfaceTexture exists.
            if (mSurfaceTexture != null)
                mProgram.drawFrame(eye);
            float angle = 0;
            synchronized (LvrGLView.this) {
                // A new drag value is applied on the first eye drawn after it arrives. The second
                // eye of the same frame then sees lastDeltaX equal to deltaX and gets 0. A later
                // drag with exactly the same value as the previous one is not applied.
                if (lastDeltaX != deltaX) {
                    angle = -deltaX;
                    lastDeltaX = deltaX;
                }
            }
            // Called for every eye, with 0 when no new drag arrived.
            mProgram.setTouchYawRadian(angle);

            // -1 means no YUV buffer is set. Otherwise the buffer is uploaded into the program's
            // three textures, using the size from setVideoSize, and drawn, once per eye.
            if (yuvData != -1) {
                vrWarpper.pointerToTexture(yuvData, width, height,
                        mProgram.getTexture()[0], mProgram.getTexture()[1], mProgram.getTexture()[2]);
                mProgram.drawFrame(eye);
            }
        }

        @Override
        public void onFinishFrame(Viewport viewport) {
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // Stereo is kept only in landscape; a surface change in any other orientation turns it
            // off.
            if (getStereoModeEnabled() &&
                    getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                setStereoModeEnabled(false);
            }

        }

        @Override
        public void onSurfaceCreated(EGLConfig eglConfig) {
            // A new program is built on each surface creation, and the current displayFormat is
            // applied to it.
            mProgram = new LeProgram();
            mProgram.initGL();
            mProgram.setFrameFormat(displayFormat);
            if (displayFormat == FORMAT_TEXTURE_RGBA) {
                // Texture 0 of the program backs the SurfaceTexture that the video is decoded
                // into.
                int sphereTexId = mProgram.getTexture()[0];
                // The SurfaceTexture of a lost context is released before it is replaced.
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                }
                mSurfaceTexture = new SurfaceTexture(sphereTexId);
                // The listener does nothing; frames are latched by updateTexImage in onNewFrame
                // instead.
                mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                            @Override
                            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            }
                        }
                );
                // The Surface is created and handed over only if a listener is registered right
                // now. A listener registered later gets none until the next surface creation.
                if (panoListener != null) {
                    if (mSurface != null) {
                        mSurface.release();
                    }
                    mSurface = new Surface(mSurfaceTexture);
                    panoListener.setSurface(mSurface);
                }
            }
        }

        @Override
        public void onRendererShutdown() {
        }

    }

    /**
     * -1 marks "no YUV buffer". width and height size the buffer uploaded in onDrawEye.
     */
    private long yuvData = -1;
    private int width;
    private int height;

    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setYUVData(long yuvData) {
        this.yuvData = yuvData;
    }


    public void setFormat(int displayFormat) {
        // Stored for the next onSurfaceCreated and pushed at once if a program exists. It does not
        // create or release the SurfaceTexture.
        this.displayFormat = displayFormat;

        if (mProgram != null)
            mProgram.setFrameFormat(displayFormat);
    }
}
