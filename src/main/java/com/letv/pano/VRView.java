/*
 * Draws the panorama through a native renderer, with the view acting as its own GLSurfaceView
 * renderer. Frames come either from a SurfaceTexture whose Surface goes to the registered
 * IPanoListener (RGBA), or from a YUV buffer address uploaded on every frame (YUV420). init must
 * be called once after construction; it creates the native renderer through VRWarpper, configures
 * EGL, starts rendering, and sets up touch and sensor direction. Setters called on the UI thread
 * store fields and push them to native only once initGL, on the GL thread, has set isNativeCreate.
 * Drags leave damped angles that onDrawFrame consumes under the view's monitor.
 */
package com.letv.pano;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.letv.pano.util.FPSHelper;
import com.letv.pano.vrlib.gesture.IAdvanceGestureListener;
import com.letv.pano.vrlib.gesture.IGestureListener;
import com.letv.pano.vrlib.gesture.LeTouchHelper;
import com.letv.pano.vrlib.sensor.SensorDirection;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class VRView extends GLSurfaceView implements GLSurfaceView.Renderer, IVRcontrol{

    private static final String TAG = "VRView";
    private VRWarpper mVR;
    private IPanoListener panoListener;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * Checked by initGL to decide whether a SurfaceTexture is built, and by onDrawFrame to pick
     * the draw path.
     */
    private int displayFormat = LvrView.FORMAT_TEXTURE_RGBA;
    /**
     * Kept here as well as in native, so initGL can reapply it and doTouch can skip touch rotation
     * in stereo.
     */
    private boolean stereoModeEnabled = false;

    private LeTouchHelper touchHelper;
    private final float sDensity = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Scale from density-independent drag distance to radians, e.g. 12 units * 0.0018 = 0.0216.
     */
    private final float sDamping = 0.0018f;
    /**
     * Pending touch rotation, written by the drag callback and consumed and zeroed by doTouch.
     */
    private float angleX, angleY;

    //面板控制
    public static final int CONTROLL_MODE_MOTION = 1;
    public static final int CONTROLL_MODE_TOUCH = 1 << 1;
    public static final int CONTROLL_MODE_MOTION_WITH_TOUCH = CONTROLL_MODE_MOTION | CONTROLL_MODE_TOUCH;
    private int controllMode = CONTROLL_MODE_TOUCH;
    private Handler handler;
    private Toast toast;
    private int width;
    private int height;
    /**
     * 0 means no YUV buffer, so the YUV420 path draws nothing.
     */
    private long yuvData = 0;
    private SensorDirection sensorDirection;
    /**
     * Set true only after initializeGL on the GL thread. Until then, setters only store their
     * values.
     */
    private AtomicBoolean isNativeCreate;
    private long nativeGvrContext;
    private FPSHelper fpsHelper = new FPSHelper(30);

    public VRView(Context context) {
        super(context);
    }

    public VRView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void createHandler() {
        // Bound to the main looper, so the toast is built on the main thread whichever thread
        // sends the message. The previous toast is cancelled so only the latest one shows.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (toast != null) {
                    toast.cancel();
                }
                String format = "auto";
                if (displayFormat == LvrView.FORMAT_TEXTURE_YUV420) {
                    format = "soft";
                } else if (displayFormat == LvrView.FORMAT_TEXTURE_RGBA) {
                    format = "hard";
                }
                toast = Toast.makeText(getContext().getApplicationContext(), "format:" + format + " vr:" + msg.obj +" cmf:" + LvrView.cmffps, Toast.LENGTH_SHORT);
                toast.show();
            }
        };
    }


    public void init(long nativeGvrContext) {
        this.nativeGvrContext = nativeGvrContext;
        // Atomic because it is set on the GL thread and read on the UI thread.
        isNativeCreate = new AtomicBoolean(false);
        createHandler();
        mVR = new VRWarpper();
        // The native renderer must exist before setRenderer starts the GL thread, which calls
        // initGL on the same handle.
        createNative();
        // Uses OpenGL ES 2.0.
        setEGLContextClientVersion(2);
        // 8-bit RGB with no alpha, depth or stencil buffer.
        setEGLConfigChooser(8, 8, 8, 0, 0, 0);

        // Asks GLSurfaceView to keep the EGL context across onPause.
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        setupTouch();
        // setupTouch creates sensorDirection, so this call has to follow it.
        sensorDirection.onResume();
    }

    private void createNative() {
        mVR.createRender(getClass().getClassLoader(), getContext(), nativeGvrContext);
        mVR.setFrameFormat(displayFormat);
        mVR.setStereoModeEnabled(stereoModeEnabled);


    }

    private void initGL() {
        // Format and stereo are reapplied because the UI thread may have changed them since
        // createNative.
        mVR.initializeGL();
        mVR.setFrameFormat(displayFormat);
        mVR.setStereoModeEnabled(stereoModeEnabled);
        // Set before the RGBA setup, so a failed texture still lets setters and onDrawFrame's YUV
        // path reach native.
        isNativeCreate.set(true);
        if (displayFormat == LvrView.FORMAT_TEXTURE_RGBA) {
            int sphereTexId = mVR.getTexture();
            // A negative id means the native side has no texture. No SurfaceTexture is built, so
            // RGBA frames are never drawn.
            if (sphereTexId < 0) {
                Log.e("get texture", "error");
                return;
            }
            // The SurfaceTexture of a lost context is released before it is replaced.
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
            }
            mSurfaceTexture = new SurfaceTexture(sphereTexId);
            // The listener does nothing; frames are latched by updateTexImage in onDrawFrame.
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        }
                    }
            );
            // The Surface is handed over only if a listener is registered at this point. A
            // listener registered later gets none until the surface is created again.
            if (panoListener != null) {
                if (mSurface != null) {
                    mSurface.release();
                }
                mSurface = new Surface(mSurfaceTexture);
                panoListener.setSurface(mSurface);
            }
        }
    }

    private void setupTouch() {
        sensorDirection = new SensorDirection(getContext());
        touchHelper = new LeTouchHelper(getContext());
        touchHelper.setGestureListener(new IGestureListener() {
            @Override
            public void onClick(MotionEvent e) {
                if (panoListener != null) {
                    panoListener.onSingleTapUp(e);
                }
            }
        });
        touchHelper.setAdvanceGestureListener(new IAdvanceGestureListener() {
            @Override
            public void onDrag(float distanceX, float distanceY) {
                if (controllMode == CONTROLL_MODE_TOUCH || controllMode == CONTROLL_MODE_MOTION_WITH_TOUCH) {
                    // Drag axes are mapped through sensorDirection before scaling. The values
                    // overwrite pending ones; they do not add to them. The lock keeps the pair
                    // whole against doTouch on the GL thread.
                    synchronized (VRView.this) {
                        // Example: a mapped distance of 24 px at density 2 gives 24 / 2 * 0.0018 =
                        // 0.0216 for angleX.
                        angleX = sensorDirection.getDistanceXByDirection(distanceX, distanceY) / sDensity * sDamping;
                        angleY = sensorDirection.getDistanceYByDirection(distanceX, distanceY) / sDensity * sDamping;
                    }
                }
            }

            @Override
            public void onPinch(float scale) {

            }
        });

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread each time a surface and context are created.
        Log.i(TAG, "surface created");
        initGL();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    private void countDebug() {
        // Logs only when testFPS returns a positive rate.
        float fps = fpsHelper.testFPS();
        if (fps > 0) {
            Log.i(TAG, "onDrawFrame fps = " + fps);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (isNativeCreate.get()) {
            // Touch rotation is applied before drawing, so the frame reflects the newest drag.
            doTouch();
            // RGBA draws only once a SurfaceTexture exists. The YUV path uploads from the pointer
            // first and then draws.
            if (displayFormat == LvrView.FORMAT_TEXTURE_RGBA && mSurfaceTexture != null) {
                mSurfaceTexture.updateTexImage();
                mVR.drawFrame();
            } else if (displayFormat == LvrView.FORMAT_TEXTURE_YUV420 && yuvData != 0) {
                // The upload uses the size from setVideoSize, which has to match the buffer at
                // yuvData.
                mVR.updateTextureFromPointer(yuvData, width, height);
                mVR.drawFrame();
            }
        }
    }


    /**
     * Synchronized on the same monitor as the drag callback. Pending angles are applied once and
     * then zeroed. In stereo they are not consumed and stay pending until stereo is turned off.
     */
    private synchronized void doTouch() {
        if ((controllMode == CONTROLL_MODE_TOUCH || controllMode == CONTROLL_MODE_MOTION_WITH_TOUCH) && !stereoModeEnabled) {
            mVR.setTouchYawRadian(angleX, angleY);
            angleX = 0;
            angleY = 0;
        }
    }


    @Override
    public void registerPanolistener(IPanoListener panoListener) {
        this.panoListener = panoListener;
    }


    @Override
    public void setFormat(int format) {
        displayFormat = format;
        // Before native creation, the format is only stored; initGL applies it later.
        if (isNativeCreate.get()) {
            mVR.setFrameFormat(displayFormat);
        }

    }

    @Override
    public int switchDisplayMode(final int displayMode) {
        if (displayMode > 0) {
            // Any positive value other than DISPLAY_MODE_GLASS selects mono; non-positive values
            // leave the mode unchanged.
            stereoModeEnabled = displayMode == LvrView.DISPLAY_MODE_GLASS;
            if (isNativeCreate.get()) {
                mVR.setStereoModeEnabled(stereoModeEnabled);
                if (stereoModeEnabled) {
                    // Entering stereo clears any touch yaw built up in mono.
                    mVR.resetTouchYawRadian();
                }
            }
        }
        return stereoModeEnabled ? LvrView.DISPLAY_MODE_GLASS : LvrView.DISPLAY_MODE_NORMAL;
    }

    public boolean getStereoModeEnable() {
        return stereoModeEnabled;
    }


    @Override
    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onResume() {
        super.onResume();
        // GLSurfaceView resumes its thread first, then the native renderer resumes.
        mVR.onResume();
    }

    @Override
    public void onPause() {
        // The native pause is queued to run on the GL thread instead of the caller's thread. It is
        // queued before super.onPause pauses that thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mVR.onPause();
            }
        });
        super.onPause();
    }

    public void onDestory() {
        // Order: the sensor, then the native renderer, then the Java surface objects.
        sensorDirection.destory();
        mVR.destoryRender();
        // Nulling the field makes onDrawFrame skip updateTexImage on the released texture.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }


    @Override
    public void setYUVData(long yuvData) {
        this.yuvData = yuvData;
    }

    @Override
    public int switchControllMode(int controllMode) {
        // Non-positive values are ignored and the current mode is returned.
        if (controllMode > 0) {
            this.controllMode = controllMode;
        }
        return this.controllMode;
    }

    public int getControllMode() {
        return controllMode;
    }

    @Override
    public boolean onPanoTouch(View v, MotionEvent event) {
        // Unlike LvrGLView, this returns the touch helper's own result.
        return touchHelper.handleTouchEvent(event);

    }

    public void setHeadTransformOn(boolean on) {
        // Forwarded without checking isNativeCreate; the handle already exists once init has run.
        mVR.setHeadTransformOn(on);
    }
}
