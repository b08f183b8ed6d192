/*
 * Hosts a VRView as the presentation view of a GvrLayout and forwards every IVRcontrol call, touch
 * and lifecycle event to it. The VRView is initialised with this layout's native GVR context, so
 * its native renderer works against the layout's GVR API. For onPause, onResume and onDestory, the
 * layout's own step runs before the VRView's.
 */
package com.letv.pano;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.vr.ndk.base.GvrLayout;

public class LvrView extends GvrLayout implements IVRcontrol {


    public static final int CONTROLL_MODE_MOTION = 1;
    public static final int CONTROLL_MODE_TOUCH = 1 << 1;
    /**
     * Value 3: head motion and drag both steer the view.
     */
    public static final int CONTROLL_MODE_MOTION_WITH_TOUCH = CONTROLL_MODE_MOTION | CONTROLL_MODE_TOUCH;
    public static final int DISPLAY_MODE_NORMAL = 101;
    public static final int DISPLAY_MODE_GLASS = 102;
    public static final int FORMAT_TEXTURE_RGBA = 0;
    public static final int FORMAT_TEXTURE_YUV420 = 1;

    private VRView mVRView;

    /**
     * Static counter shown in VRView's debug toast next to the frame format.
     */
    public static int cmffps = 0;


    public LvrView(Context context) {
        super(context);
        init();

    }

    public LvrView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mVRView = new VRView(getContext());
        // VRView.init must run before any other VRView call, because it creates the native
        // renderer, the touch helper and the sensor direction.
        mVRView.init(getGvrApi().getNativeGvrContext());
        setPresentationView(mVRView);
        // Hides the GVR UI layer's settings button, back handling and alignment marker.
        getUiLayout().getUiLayer().setSettingsButtonEnabled(false);
        getUiLayout().getUiLayer().setBackButtonListener(null);
        getUiLayout().getUiLayer().setAlignmentMarkerEnabled(false);
    }

    @Override
    public void setFormat(int format) {
        mVRView.setFormat(format);
    }

    @Override
    public void setVideoSize(int width, int height) {
        mVRView.setVideoSize(width, height);
    }

    @Override
    public void registerPanolistener(IPanoListener panoListener) {
        mVRView.registerPanolistener(panoListener);
    }

    @Override
    public void setYUVData(long yuvData) {
        mVRView.setYUVData(yuvData);
    }

    @Override
    public int switchControllMode(int controllMode) {
        // Only CONTROLL_MODE_TOUCH (2) turns head tracking off. Every other value, including 1 and
        // 3, turns it on. VRView then records the mode.
        if (controllMode == CONTROLL_MODE_TOUCH) {
            mVRView.setHeadTransformOn(false);
        } else {
            mVRView.setHeadTransformOn(true);
        }
        mVRView.switchControllMode(controllMode);
        return getControllMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVRView.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        mVRView.onResume();
    }

    public void onDestory() {
        // The layout is shut down before the VRView releases its native renderer and surfaces.
        super.shutdown();
        mVRView.onDestory();
    }


    @Override
    public int switchDisplayMode(int displayMode) {
        return mVRView.switchDisplayMode(displayMode);
    }

    public int getDisplayMode() {
        // Read from VRView's stereo flag rather than stored here.
        return mVRView.getStereoModeEnable() ? DISPLAY_MODE_GLASS : DISPLAY_MODE_NORMAL;
    }

    public int getControllMode() {
        return mVRView.getControllMode();
    }


    @Override
    public boolean onPanoTouch(View v, MotionEvent event) {
        return mVRView.onPanoTouch(v, event);
    }

    public SurfaceHolder getHolder() {
        return mVRView.getHolder();
    }

    public Object getTag() {
        return "panoview";
    }


}
