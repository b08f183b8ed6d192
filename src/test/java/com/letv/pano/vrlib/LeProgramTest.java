/*
 * Robolectric tests for LeProgram on shadowed GLES20. They cover format checks and texture
 * allocation, how the touch yaw builds up on monocular frames, and which units the YUV samplers
 * name. yaw is public so LvrGLViewTest can read the same rotation.
 */
package com.letv.pano.vrlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vr.sdk.base.Eye;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeProgramTest {
    /** The monocular view's accumulated turn about the Y axis, in radians. */
    public static float yaw(LeProgram program) {
        float[] rotation = ReflectionHelpers.getField(program, "mRotMatrix");
        // The angle is read from the first column's x and z entries, so it holds only while
        // mRotMatrix is a pure rotation about Y. The result lies in (-π, π], and a larger total
        // wraps.
        return (float) Math.atan2(rotation[2], rotation[0]);
    }

    private static Eye eye(int type) {
        // With an identity view and aspect 1, only the eye type changes what drawFrame does.
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        return new Eye(type, identity, 1f);
    }

    @Test
    public void frameFormatsAndTextures() {
        LeProgram program = new LeProgram();
        // An out-of-range format gives -1. Before initGL no textures exist, so every slot reads
        // -1.
        assertEquals(-1, program.setFrameFormat(LeProgram.FRAME_FORMAT_NUM));
        assertArrayEquals(new int[] {-1, -1, -1}, program.getTexture());
        assertTrue(program.initGL());

        // A valid format gives 1. RGBA fills only the first texture slot.
        assertEquals(1, program.setFrameFormat(LeProgram.TEXTURE_RGBA));
        int[] rgba = program.getTexture();
        assertTrue(rgba[0] > 0);
        assertEquals(-1, rgba[1]);
        assertEquals(-1, rgba[2]);

        assertEquals(1, program.setFrameFormat(LeProgram.TEXTURE_YUV420));
        int[] yuv = program.getTexture();
        assertNotEquals(yuv[0], yuv[1]);
        assertNotEquals(yuv[1], yuv[2]);
        // YUV420 allocates three new, distinct ids, none of them reusing the RGBA texture.
        assertNotEquals(rgba[0], yuv[0]);
        assertEquals(-1, program.setFrameFormat(LeProgram.FRAME_FORMAT_NUM + 1));
        // A rejected format leaves the current textures as they were.
        assertArrayEquals(yuv, program.getTexture());
    }

    @Test
    public void onlyTheMonocularEyeTurnsByEachStepUntilReset() {
        LeProgram program = new LeProgram();
        program.initGL();
        program.setFrameFormat(LeProgram.TEXTURE_RGBA);
        program.setTouchYawRadian(0.1f);
        program.drawFrame(eye(Eye.Type.MONOCULAR));
        // The value set is a step added on every monocular draw: 0.1, then 0.2.
        assertEquals(0.1f, yaw(program), 1e-5f);
        program.drawFrame(eye(Eye.Type.MONOCULAR));
        assertEquals(0.2f, yaw(program), 1e-5f);
        program.drawFrame(eye(Eye.Type.LEFT));
        program.drawFrame(eye(Eye.Type.RIGHT));
        program.setTouchYawRadian(0);
        program.drawFrame(eye(Eye.Type.MONOCULAR));
        // LEFT and RIGHT eyes add nothing, and a step of 0 keeps the total at 0.2.
        assertEquals(0.2f, yaw(program), 1e-5f);

        program.setTouchYawRadian(0.1f);
        // The reset clears both the total and the pending 0.1 step, so the next draw leaves yaw at
        // 0.
        program.resetTouchYawRadian();
        program.drawFrame(eye(Eye.Type.MONOCULAR));
        assertEquals(0, yaw(program), 0);
    }

    /** Records the values given to glUniform1i, which the YUV draw sets only for its samplers. */
    @Implements(GLES20.class)
    public static class ShadowSamplerGLES20 extends ShadowGLES20 {
        /**
         * This list is static, so it is cleared just before the draw it checks.
         */
        static final List<Integer> uniforms = new ArrayList<>();

        @Implementation
        protected static void glUniform1i(int location, int x) {
            uniforms.add(x);
        }
    }

    @Test
    @Config(shadows = ShadowSamplerGLES20.class)
    public void yuvSamplersNameTheUnitsThePlanesAreBoundTo() {
        // Texture ids other than 2, 3 and 4 for the Y, U and V planes.
        GLES20.glGenTextures(3, new int[3], 0);
        LeProgram program = new LeProgram();
        program.initGL();
        program.setFrameFormat(LeProgram.TEXTURE_YUV420);
        ShadowSamplerGLES20.uniforms.clear();
        program.drawFrame(eye(Eye.Type.MONOCULAR));
        // The Y, U and V samplers are set to units 2, 3 and 4, in that order.
        assertEquals(List.of(2, 3, 4), ShadowSamplerGLES20.uniforms);
    }
}
