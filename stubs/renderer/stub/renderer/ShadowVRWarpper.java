/*
 * Stand-in for the native renderer: the libraries gvr and lePano_jni that com.letv.pano.VRWarpper
 * loads, which are not rebuilt here. A real app ships those libraries instead. This Robolectric
 * shadow (named in src/test/resources/robolectric.properties) replaces VRWarpper's static block, so
 * no library is loaded, and answers each native method from plain state that tests read: it draws
 * nothing.
 */
package stub.renderer;

import android.content.Context;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles come from one process-wide counter, so each renderer gets a distinct nonzero id. Touch
 * yaw adds up across calls until it is reset. The pointer-to-texture call records the same pointer
 * and size fields as the texture update, plus the three texture ids. Frame formats of 2 or more
 * are refused with -1 and leave the stored format unchanged.
 */
@Implements(className = "com.letv.pano.VRWarpper", isInAndroidSdk = false)
public class ShadowVRWarpper {
    private static final AtomicLong lastHandle = new AtomicLong();

    public long handle;
    public int texture = -1;
    public int frameFormat = -1;
    public boolean stereoModeEnabled;
    public boolean headTransformOn = true;
    public float touchYawX;
    public float touchYawY;
    public long framesDrawn;
    public long uploadPointer;
    public int uploadWidth;
    public int uploadHeight;
    /**
     * The Y, U and V texture ids of the last pointerToTexture.
     */
    public int[] uploadTextures;
    public volatile boolean paused;
    public boolean destroyed;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long nativeCreateRenderer(ClassLoader appClassLoader, Context applicationContext, long nativeGvrContext) {
        handle = lastHandle.incrementAndGet();
        return handle;
    }

    @Implementation
    protected void nativeDestroyRenderer(long render) {
        destroyed = true;
    }

    @Implementation
    protected void nativeInitializeGl(long render) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
    }

    @Implementation
    protected long nativeDrawFrame(long render) {
        return ++framesDrawn;
    }

    @Implementation
    protected void nativeOnTriggerEvent(long render) {
    }

    @Implementation
    protected void nativeOnPause(long render) {
        paused = true;
    }

    @Implementation
    protected void nativeOnResume(long render) {
        paused = false;
    }

    @Implementation
    protected int nativeGetTexture(long render) {
        return texture;
    }

    @Implementation
    protected void nativeSetTouchYawRadian(long render, float radianX, float radianY) {
        touchYawX += radianX;
        touchYawY += radianY;
    }

    @Implementation
    protected void nativeResetTouchYawRadian(long render) {
        touchYawX = 0;
        touchYawY = 0;
    }

    @Implementation
    protected int nativeUpdateTextureFromPointer(long render, long yuvDataAddress, int width, int height) {
        uploadPointer = yuvDataAddress;
        uploadWidth = width;
        uploadHeight = height;
        return 0;
    }

    @Implementation
    protected int nativeSetFrameFormat(long render, int format) {
        if (format >= 2) {
            return -1;
        }
        frameFormat = format;
        return 0;
    }

    @Implementation
    protected void nativeSetStereoModeEnabled(long render, boolean enable) {
        stereoModeEnabled = enable;
    }

    @Implementation
    protected void nativeSetHeadTransformOn(long render, boolean on) {
        headTransformOn = on;
    }

    @Implementation
    protected void nativePointerToTexture(long render, long yuvDataAddress, int width, int height, int yTextureId, int uTextureId, int vTextureId) {
        nativeUpdateTextureFromPointer(render, yuvDataAddress, width, height);
        uploadTextures = new int[] {yTextureId, uTextureId, vTextureId};
    }
}
