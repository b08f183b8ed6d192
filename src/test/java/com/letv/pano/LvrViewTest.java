/*
 * Robolectric tests for LvrView, which holds a VRView as its first child. They take that child's
 * renderer and its mVR object, shadowed by ShadowVRWarpper, and check what reaches the shadow:
 * surface setup, uploads, touch yaw, stereo and lifecycle. An accelerometer is added to the shadow
 * sensor manager before the view is built, so the view's tilt listener has a sensor to register
 * with.
 */
package com.letv.pano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import stub.renderer.ShadowVRWarpper;

@RunWith(RobolectricTestRunner.class)
public class LvrViewTest {
    /** VRView's drag to yaw: distance / density * damping. */
    private static final float PER_PIXEL = 0.0018f / Resources.getSystem().getDisplayMetrics().density;

    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private LvrView view;
    private Listener listener;
    private GLSurfaceView.Renderer renderer;
    private ShadowVRWarpper renderStandIn;

    /**
     * Keeps only the latest Surface and tap, so a check sees the most recent call.
     */
    static class Listener implements IPanoListener {
        Surface surface;
        MotionEvent tap;

        @Override
        public void setSurface(Surface surface) {
            this.surface = surface;
        }

        @Override
        public void onSingleTapUp(MotionEvent e) {
            tap = e;
        }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = Shadow.extract(activity.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        view = new LvrView(activity);
        listener = new Listener();
        view.registerPanolistener(listener);
        VRView vrView = (VRView) view.getChildAt(0);
        renderer = ReflectionHelpers.getField(vrView, "mRenderer");
        // The shadow records each call the view makes to its renderer, so the checks read its
        // fields and not GL state.
        renderStandIn = Shadow.extract(ReflectionHelpers.getField(vrView, "mVR"));
    }

    /** Feeds a drag by (dx, dy) to a view's onPanoTouch, as a host's OnTouchListener does. */
    static void drag(Consumer<MotionEvent> onPanoTouch, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        onPanoTouch.accept(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        onPanoTouch.accept(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        onPanoTouch.accept(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    private void drag(float dx, float dy) {
        drag(e -> view.onPanoTouch(view, e), dx, dy);
    }

    @Test
    public void rgbaSurfaceGoesToListenerAndEachFrameDraws() {
        // The renderer has a non-zero native handle before any surface exists.
        assertTrue(renderStandIn.handle != 0);
        // The VRView child is itself the renderer.
        assertSame(view.getChildAt(0), renderer);
        renderer.onSurfaceCreated(null, null);
        // A texture exists once the surface is created, and in RGBA format its Surface reaches the
        // listener.
        assertTrue(renderStandIn.texture > 0);
        assertNotNull(listener.surface);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertEquals(2, renderStandIn.framesDrawn);
    }

    @Test
    public void yuvFramesUploadFromThePointerOnlyOnceItIsSet() {
        view.setFormat(LvrView.FORMAT_TEXTURE_YUV420);
        view.setVideoSize(640, 360);
        renderer.onSurfaceCreated(null, null);
        assertEquals(LvrView.FORMAT_TEXTURE_YUV420, renderStandIn.frameFormat);
        assertNull(listener.surface);

        view.setYUVData(0);
        renderer.onDrawFrame(null);
        assertEquals(0, renderStandIn.framesDrawn);
        // A pointer of 0 counts as no data: no frame is drawn and no upload is made.
        assertEquals(0, renderStandIn.uploadWidth);

        view.setYUVData(0x7f001000L);
        renderer.onDrawFrame(null);
        // Once a non-zero pointer is set, the next frame uploads the video size given earlier,
        // 640x360, and draws.
        assertEquals(1, renderStandIn.framesDrawn);
        assertEquals(0x7f001000L, renderStandIn.uploadPointer);
        assertEquals(640, renderStandIn.uploadWidth);
        assertEquals(360, renderStandIn.uploadHeight);
    }

    @Test
    public void tapReachesListenerAndDragTurnsOnlyInTouchModesOutsideGlass() {
        renderer.onSurfaceCreated(null, null);
        long t = SystemClock.uptimeMillis();
        // The DOWN returns true so the gesture's UP comes back here. The UP 50 ms later at the
        // same spot makes a tap.
        assertTrue(view.onPanoTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 60, 0)));
        view.onPanoTouch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 60, 0));
        assertNotNull(listener.tap);

        view.switchControllMode(LvrView.CONTROLL_MODE_TOUCH);
        // Touch mode switches head tracking off.
        assertFalse(renderStandIn.headTransformOn);
        drag(100, 0);
        renderer.onDrawFrame(null);
        // A rightward 100 px drag scrolls by -100 and gives -0.18 rad at density 1.
        assertEquals(-100 * PER_PIXEL, renderStandIn.touchYawX, 1e-6f);
        assertEquals(0, renderStandIn.touchYawY, 1e-6f);
        // The drag is applied once.
        renderer.onDrawFrame(null);
        assertEquals(-100 * PER_PIXEL, renderStandIn.touchYawX, 1e-6f);

        view.switchControllMode(LvrView.CONTROLL_MODE_MOTION);
        // Motion mode switches head tracking on and ignores drags, so touchYawX keeps its last
        // value.
        assertTrue(renderStandIn.headTransformOn);
        drag(100, 0);
        renderer.onDrawFrame(null);
        assertEquals(-100 * PER_PIXEL, renderStandIn.touchYawX, 1e-6f);

        view.switchControllMode(LvrView.CONTROLL_MODE_MOTION_WITH_TOUCH);
        drag(0, 50);
        renderer.onDrawFrame(null);
        // Motion-with-touch lets a drag turn the view again, here vertically: 50 px gives -50 *
        // PER_PIXEL.
        assertEquals(-50 * PER_PIXEL, renderStandIn.touchYawY, 1e-6f);

        view.switchControllMode(LvrView.CONTROLL_MODE_TOUCH);
        // A mode of 0 changes nothing and reports the current mode.
        assertEquals(LvrView.CONTROLL_MODE_TOUCH, view.switchControllMode(0));
        view.switchDisplayMode(LvrView.DISPLAY_MODE_GLASS);
        drag(100, 0);
        renderer.onDrawFrame(null);
        // In glass mode, even touch control ignores drags and the yaw stays 0.
        assertEquals(0, renderStandIn.touchYawX, 0);
    }

    @Test
    public void dragFollowsHowTheDeviceIsHeld() {
        renderer.onSurfaceCreated(null, null);
        // Gravity along +x: the device's top points to the left.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
        drag(100, 40);
        renderer.onDrawFrame(null);
        // Gravity along +x maps scroll (-100, -40) to x = 40 and y = -100.
        assertEquals(40 * PER_PIXEL, renderStandIn.touchYawX, 1e-6f);
        assertEquals(-100 * PER_PIXEL, renderStandIn.touchYawY, 1e-6f);
    }

    @Test
    public void glassModeSetsStereoAndResetsTouchYaw() {
        renderer.onSurfaceCreated(null, null);
        drag(100, 0);
        renderer.onDrawFrame(null);
        // The yaw starts non-zero, so the reset below is observable.
        assertTrue(renderStandIn.touchYawX != 0);

        assertEquals(LvrView.DISPLAY_MODE_GLASS, view.switchDisplayMode(LvrView.DISPLAY_MODE_GLASS));
        assertEquals(LvrView.DISPLAY_MODE_GLASS, view.getDisplayMode());
        assertTrue(renderStandIn.stereoModeEnabled);
        // Entering glass mode switches stereo on and zeroes the touch yaw at the same time.
        assertEquals(0, renderStandIn.touchYawX, 0);

        assertEquals(LvrView.DISPLAY_MODE_GLASS, view.switchDisplayMode(0));
        // NORMAL mode switches stereo back off.
        assertEquals(LvrView.DISPLAY_MODE_NORMAL, view.switchDisplayMode(LvrView.DISPLAY_MODE_NORMAL));
        assertFalse(renderStandIn.stereoModeEnabled);
    }

    @Test
    public void lifeCycleReachesRendererAndSensor() throws InterruptedException {
        assertEquals("panoview", view.getTag());
        assertNotNull(view.getHolder());
        view.onPause();
        // The pause runs on the GL thread.
        for (int i = 0; i < 500 && !renderStandIn.paused; i++) {
            Thread.sleep(10);
        }
        assertTrue(renderStandIn.paused);
        view.onResume();
        // The resume is checked at once, with no polling.
        assertFalse(renderStandIn.paused);

        // Exactly one sensor listener, the accelerometer one, is registered. onDestory removes it
        // along with destroying the renderer.
        assertEquals(1, sensors.getListeners().size());
        view.onDestory();
        assertTrue(renderStandIn.destroyed);
        assertTrue(sensors.getListeners().isEmpty());
    }
}
