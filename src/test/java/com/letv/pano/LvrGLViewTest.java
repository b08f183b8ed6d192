/*
 * Robolectric tests that call LvrGLView's renderer directly on the test thread, after taking it
 * from mRenderer by reflection. Each frame is judged by which eye types LeProgram logged. The
 * tests cover RGBA and YUV420 input, touch versus motion control, glass mode, and visibility and
 * detach.
 */
package com.letv.pano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.letv.pano.vrlib.LeProgram;
import com.letv.pano.vrlib.LeProgramTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stub.renderer.ShadowVRWarpper;

@RunWith(RobolectricTestRunner.class)
public class LvrGLViewTest {
    private Activity activity;
    private LvrGLView view;
    /**
     * The recorder is shared with LvrViewTest, so a tap or surface sent to the listener lands in
     * its fields.
     */
    private LvrViewTest.Listener listener;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new LvrGLView(activity);
        listener = new LvrViewTest.Listener();
        view.registerPanolistener(listener);
        renderer = ReflectionHelpers.getField(view, "mRenderer");
    }

    /** The eye types that LeProgram drew in one frame. */
    private List<String> drawFrame() {
        // The log is cleared first so that only this frame's lines count. The eye type is taken as
        // the last space-separated word of each LeProgram line.
        ShadowLog.clear();
        renderer.onDrawFrame(null);
        List<String> eyes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LeProgram")) {
            eyes.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
        }
        return eyes;
    }

    private void createSurface() {
        renderer.onSurfaceCreated(null, null);
        // A landscape 1280x720 surface, so glass mode is allowed until the portrait change in the
        // glass test.
        renderer.onSurfaceChanged(null, 1280, 720);
    }

    @Test
    public void rgbaSurfaceGoesToListenerAndEachFrameDrawsTheEye() {
        createSurface();
        assertNotNull(listener.surface);
        assertEquals(List.of("0"), drawFrame());
        // A second frame drawing the same eye shows that RGBA draws on every frame, without
        // waiting for new data.
        assertEquals(List.of("0"), drawFrame());
    }

    @Test
    public void yuvFramesDrawEachEyeAndUploadIntoProgramTextures() {
        view.setFormat(LvrGLView.FORMAT_TEXTURE_YUV420);
        view.setVideoSize(640, 360);
        createSurface();
        assertNull(listener.surface);
        // In YUV420 no Surface goes to the listener, and nothing draws before setYUVData gives a
        // pointer.
        assertEquals(List.of(), drawFrame());

        // The pointer is only compared, never read. The test checks that it reaches
        // ShadowVRWarpper's upload unchanged.
        view.setYUVData(0x7f002000L);
        assertEquals(List.of("0"), drawFrame());
        ShadowVRWarpper renderStandIn = Shadow.extract(ReflectionHelpers.getField(view, "vrWarpper"));
        LeProgram program = ReflectionHelpers.getField(view, "mProgram");
        // The upload targets the program's own three YUV texture ids.
        assertArrayEquals(program.getTexture(), renderStandIn.uploadTextures);
        assertEquals(0x7f002000L, renderStandIn.uploadPointer);
        assertEquals(640, renderStandIn.uploadWidth);
        assertEquals(360, renderStandIn.uploadHeight);
    }

    @Test
    public void dragTurnsTheViewOnceOnlyInTouchMode() {
        createSurface();
        LeProgram program = ReflectionHelpers.getField(view, "mProgram");
        // The yaw step is 0.002 rad per pixel over density. At density 1, a 100 px drag gives 0.2
        // rad. Unlike LvrView, a rightward drag gives positive yaw here.
        float perPixel = 0.002f / Resources.getSystem().getDisplayMetrics().density;
        LvrViewTest.drag(e -> view.onPanoTouch(view, e), 100, 0);
        drawFrame();
        drawFrame();
        assertEquals(100 * perPixel, LeProgramTest.yaw(program), 1e-5f);
        drawFrame();
        // The third frame leaves yaw unchanged, so a drag is consumed once and not re-applied on
        // every frame.
        assertEquals(100 * perPixel, LeProgramTest.yaw(program), 1e-5f);

        view.switchControllMode(LvrGLView.CONTROLL_MODE_MOTION);
        LvrViewTest.drag(e -> view.onPanoTouch(view, e), -60, 0);
        drawFrame();
        drawFrame();
        // In motion mode the -60 px drag is ignored, and yaw stays at its touch-mode value.
        assertEquals(100 * perPixel, LeProgramTest.yaw(program), 1e-5f);
    }

    @Test
    public void glassDrawsTwoEyesAndAPortraitSurfaceChangeDropsIt() {
        createSurface();
        assertEquals(LvrGLView.DISPLAY_MODE_GLASS, view.switchDisplayMode(LvrGLView.DISPLAY_MODE_GLASS));
        // Glass mode draws LEFT (1) then RIGHT (2) in each frame.
        assertEquals(List.of("1", "2"), drawFrame());
        // A mode of 0 only reports the current mode; the next call still switches glass off.
        assertEquals(LvrGLView.DISPLAY_MODE_GLASS, view.switchDisplayMode(0));
        assertEquals(LvrGLView.DISPLAY_MODE_NORMAL, view.switchDisplayMode(LvrGLView.DISPLAY_MODE_NORMAL));
        assertEquals(List.of("0"), drawFrame());

        view.switchDisplayMode(LvrGLView.DISPLAY_MODE_GLASS);
        // Robolectric's screen is in portrait.
        renderer.onSurfaceChanged(null, 720, 1280);
        assertEquals(LvrGLView.DISPLAY_MODE_NORMAL, view.getDisplayMode());
        assertEquals(List.of("0"), drawFrame());
    }

    @Test
    public void hidingPausesShowingResumesAndDetachReleasesTheTexture() {
        // Attaching the view lets visibility changes and the detach below reach it.
        activity.setContentView(view);
        createSurface();
        view.setVisibility(View.GONE);
        // A GONE view draws nothing; making it VISIBLE again resumes drawing on the next frame.
        assertEquals(List.of(), drawFrame());
        view.setVisibility(View.VISIBLE);
        assertEquals(List.of("0"), drawFrame());

        assertNotNull(ReflectionHelpers.getField(view, "mSurfaceTexture"));
        ((ViewGroup) view.getParent()).removeView(view);
        // Detaching releases the SurfaceTexture. The tag and holder stay available afterwards.
        assertNull(ReflectionHelpers.getField(view, "mSurfaceTexture"));
        assertEquals("panoview", view.getTag());
        assertNotNull(view.getHolder());
    }
}
