/*
 * Draws a panorama onto a sphere mesh for each Google VR Eye, sampling either one external OES
 * texture (the RGBA format) or three 2D textures holding Y, U and V planes. initGL runs once with
 * a GL context current: it builds the sphere's vertex, texture-coordinate and index buffers,
 * creates all four texture names and links two programs that share a single vertex shader.
 * setFrameFormat then picks the program and textures, and getTexture hands their ids to the caller
 * to fill. drawFrame is called per eye: it builds the MVP matrix, binds the chosen program and
 * textures, and issues one indexed draw. Touch yaw is a per-frame rotation step that monocular
 * draws fold into a running rotation, which resetTouchYawRadian clears.
 */
package com.letv.pano.vrlib;

import android.annotation.TargetApi;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;

import com.google.vr.sdk.base.Eye;
import com.letv.pano.vrlib.glutils.GLHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

@TargetApi(Build.VERSION_CODES.FROYO)
public class LeProgram {
    // Frame format.
    public static final int TEXTURE_RGBA = 0;
    public static final int TEXTURE_YUV420 = 1;
    /**
     * Counts the formats: setFrameFormat rejects this value and anything above it, and it also
     * serves as the "not set yet" value of mInputFrameFormat.
     */
    public static final int FRAME_FORMAT_NUM = 2;

    /**
     * Must run with a GL context current and before drawFrame, setTouchYawRadian or
     * resetTouchYawRadian, because it allocates the matrix arrays those methods write. It returns
     * false when either program fails GLHelper.checkProgram, and GL errors found while fetching
     * handles throw a RuntimeException instead.
     */
    public boolean initGL() {
        return doInitGL();
    }

    public int[] getTexture() {
        // Three slots, so YUV420 can return Y, U and V in order. Unused slots stay -1, and all
        // three are -1 before a format is set or before initGL has created the textures.
        int[] tex = new int[3];
        tex[0] = -1;
        tex[1] = -1;
        tex[2] = -1;
        switch (mInputFrameFormat) {
            case TEXTURE_RGBA:
                tex[0] = mTextureIdRGBA;
                break;
            case TEXTURE_YUV420:
                tex[0] = mTextureIdY;
                tex[1] = mTextureIdU;
                tex[2] = mTextureIdV;
                break;
            default:
                break;
        }
        return tex;
    }

    /**
     * Call once per eye each frame. Touch yaw only advances on MONOCULAR eyes, so the rotation
     * speed follows how many monocular draws happen.
     */
    public void drawFrame(Eye eye) {
        doDrawFrame(eye);
    }

    /**
     * Fills the Y-axis rotation entries of the column-major step matrix: m[0] and m[10] are cos,
     * m[2] is sin and m[8] is -sin. The other entries keep their identity values from initGL or
     * resetTouchYawRadian. This sets a step, not an angle: each monocular drawFrame multiplies it
     * into mRotMatrix, so 0.01 held over 100 frames turns the view by about 1 radian. Passing 0
     * stops the turning without undoing it.
     */
    public void setTouchYawRadian(float radian) {
        mRotStepMatrix[0] = (float) Math.cos(radian);
        mRotStepMatrix[2] = (float) Math.sin(radian);
        mRotStepMatrix[8] = -(float) Math.sin(radian);
        mRotStepMatrix[10] = (float) Math.cos(radian);
    }

    /**
     * Clears both the step and the accumulated rotation, so the next monocular frame uses the eye
     * view unrotated.
     */
    public void resetTouchYawRadian() {
        Matrix.setIdentityM(mRotStepMatrix, 0);
        Matrix.setIdentityM(mRotMatrix, 0);
        Matrix.setIdentityM(mRotatedEyeView, 0);
    }

    public int setFrameFormat(int format) {
        // Returns -1 and leaves the current format unchanged for 2 or above. Otherwise it stores
        // the format and returns 1.
        if (format >= FRAME_FORMAT_NUM) return -1;
        mInputFrameFormat = format;
        switch (mInputFrameFormat) {
            case TEXTURE_RGBA:
                mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                break;
            case TEXTURE_YUV420:
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                break;
            default:
                break;
        }
        return 1;
    }

    /**
     * glGetError returns one pending error flag per call, so this reports and throws on the first
     * flag it finds. Any GL error therefore ends the calling draw or init with a RuntimeException.
     */
    private static void checkGLError(String label) {
        int error;

        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("checkGLError", label + ": glError " + error);
            throw new RuntimeException(label + ": glError " + error);
        }
    }

    /**
     * Textures.
     */
    private int mTextureIdRGBA = -1;
    /**
     * The Y, U and V planes each get their own GL_TEXTURE_2D name, while RGBA uses one external
     * OES name.
     */
    private int mTextureIdY = -1;
    private int mTextureIdU = -1;
    private int mTextureIdV = -1;

    /**
     * Sphere shape with opengl externaloes
     */
    private int mProgramIdSphereRGBA;
    private int mVPMatrixHandleSphereRGBA;

    /**
     * Sphere shape with opengl externaloes
     */
    private int mPositionHandleSphereRGBA;
    private int mTexCoorHandleSphereRGBA;
    private int mTextureHandleSphereRGBA;

    /**
     * sphere shape
     */
    private int mProgramIdSphereYUV420;
    private int mVPMatrixHandleSphereYUV420;

    /**
     * Sphere shape
     */
    private int mPositionHandleSphereYUV420;
    private int mTexCoorHandleSphereYUV420;
    private int mTextureHandleSphereY;
    private int mTextureHandleSphereU;
    private int mTextureHandleSphereV;

    /**
     * Sphere model
     */
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexCoorBuffer;
    private ShortBuffer indexBuffer;
    private int iCount = 0;

    /**
     * These stay null until initGL allocates them. mRotMatrix keeps the yaw accumulated across
     * frames, and mRotatedEyeView is scratch space for eye view times that rotation.
     */
    private float[] mMVP;
    private float[] mRotStepMatrix;
    private float[] mRotMatrix;
    private float[] mRotatedEyeView;

    private boolean doInitGL() {
        mMVP = new float[16];
        mRotStepMatrix = new float[16];
        Matrix.setIdentityM(mRotStepMatrix, 0);
        mRotMatrix = new float[16];
        Matrix.setIdentityM(mRotMatrix, 0);
        mRotatedEyeView = new float[16];
        Matrix.setIdentityM(mRotatedEyeView, 0);
        // A radius of 1 stays inside the far plane of 1.5 that doDrawFrame passes to
        // getPerspective.
        createSphere(1f, 30);

        // All four textures are created whatever format is set later, so setFrameFormat can switch
        // formats without touching GL.
        mTextureIdRGBA = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mTextureIdY = createTexture(GLES20.GL_TEXTURE_2D);
        mTextureIdU = createTexture(GLES20.GL_TEXTURE_2D);
        mTextureIdV = createTexture(GLES20.GL_TEXTURE_2D);

        // One vertex shader is linked into both programs. It passes the texture coordinate through
        // unchanged and places each vertex with uMVPMatrix.
        int vertexShaderSphere = GLHelper.compileScript(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec2 aTexCoor;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() { \n" +
                        "gl_Position = uMVPMatrix * aPosition;\n" +
                        "vTextureCoord = aTexCoor;\n" +
                        "}\n");
        int fragmentShaderSphereRGBA = GLHelper.compileScript(GLES20.GL_FRAGMENT_SHADER,
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "void main() { \n" +
                        "vec2 coord =  vTextureCoord;\n" +
                        "gl_FragColor = texture2D(sTexture, coord); \n" +
                        "}\n");
        mProgramIdSphereRGBA = GLHelper.linkAttach(vertexShaderSphere, fragmentShaderSphereRGBA);
        boolean isOK = GLHelper.checkProgram(mProgramIdSphereRGBA);
        if (!isOK) {
            Log.e("checkGLError", "Sphere RGBA GL program is wrong!");
            return false;
        }

        mPositionHandleSphereRGBA = GLES20.glGetAttribLocation(mProgramIdSphereRGBA, "aPosition");
        checkGLError("glGetAttribLocation positionHandle");
        mTexCoorHandleSphereRGBA = GLES20.glGetAttribLocation(mProgramIdSphereRGBA, "aTexCoor");
        checkGLError("glGetAttribLocation texCoorHandle");
        mVPMatrixHandleSphereRGBA = GLES20.glGetUniformLocation(mProgramIdSphereRGBA, "uMVPMatrix");
        checkGLError("glGetAttribLocation mVPMatrixHandle");
        mTextureHandleSphereRGBA = GLES20.glGetUniformLocation(mProgramIdSphereRGBA, "sTexture");
        checkGLError("glGetAttribLocation mTextureHandleSphereRGBA");

        // Each plane is read from its red channel only. Luma is scaled from the 16 to 235 range,
        // and U and V are centred on 128. For example, Y = 16/255 with U = V = 128/255 gives
        // black, and Y = 235/255 gives (219/255) * 1.164, about 1.0, on all three channels, which
        // is white. V adds to red and subtracts from green, U subtracts from green and adds to
        // blue, and alpha is fixed at 1.
        int fragmentShaderSphereYUV420 = GLHelper.compileScript(GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTextureY;\n" +
                        "uniform sampler2D sTextureU;\n" +
                        "uniform sampler2D sTextureV;\n" +
                        "void main() { \n" +
                        "vec2 coord =  vTextureCoord;\n" +
                        "vec4 Y = vec4((texture2D(sTextureY, coord).r - 16. / 255.) * 1.164);\n" +
                        "vec4 U = vec4(texture2D(sTextureU, coord).r - 128. / 255.);\n" +
                        "vec4 V = vec4(texture2D(sTextureV, coord).r - 128. / 255.);\n" +
                        "Y += V * vec4(1.596, -0.813, 0, 0);\n" +
                        "Y += U * vec4(0, -0.392, 2.017, 0);\n" +
                        "gl_FragColor = vec4(Y.rgb, 1.0);\n" +
                        "}\n");
        mProgramIdSphereYUV420 = GLHelper.linkAttach(vertexShaderSphere, fragmentShaderSphereYUV420);
        isOK = GLHelper.checkProgram(mProgramIdSphereYUV420);
        if (!isOK) {
            Log.e("checkGLError", "Sphere YUV420 GL program is wrong!");
            return false;
        }

        mPositionHandleSphereYUV420 = GLES20.glGetAttribLocation(mProgramIdSphereYUV420, "aPosition");
        checkGLError("glGetAttribLocation positionHandle");
        mTexCoorHandleSphereYUV420 = GLES20.glGetAttribLocation(mProgramIdSphereYUV420, "aTexCoor");
        checkGLError("glGetAttribLocation texCoorHandle");
        mVPMatrixHandleSphereYUV420 = GLES20.glGetUniformLocation(mProgramIdSphereYUV420, "uMVPMatrix");
        checkGLError("glGetAttribLocation mVPMatrixHandle");
        mTextureHandleSphereY = GLES20.glGetUniformLocation(mProgramIdSphereYUV420, "sTextureY");
        checkGLError("glGetAttribLocation mTextureHandleSphereY");
        mTextureHandleSphereU = GLES20.glGetUniformLocation(mProgramIdSphereYUV420, "sTextureU");
        checkGLError("glGetAttribLocation mTextureHandleSphereU");
        mTextureHandleSphereV = GLES20.glGetUniformLocation(mProgramIdSphereYUV420, "sTextureV");
        checkGLError("glGetAttribLocation mTextureHandleSphereV");

        return true;
    }

    private void doDrawFrame(Eye eye) {
        //Projection and View matrix.
        float[] perspective = eye.getPerspective(1.0e-5f, 1.5f);

        // Order matters here. The step is pre-multiplied into the running rotation first, and then
        // MVP = perspective * eyeView * rotation, so the yaw turns the sphere model before the
        // head pose is applied.
        if( eye.getType() == Eye.Type.MONOCULAR ) { // Touch yaw is applied only for the monocular eye
            Matrix.multiplyMM(mRotMatrix, 0, mRotStepMatrix, 0, mRotMatrix, 0);
            Matrix.multiplyMM(mRotatedEyeView, 0, eye.getEyeView(), 0, mRotMatrix, 0);
            Matrix.multiplyMM(mMVP, 0, perspective, 0, mRotatedEyeView, 0);
            checkGLError("eye.getType() == 0");
        }
        else{
            // Stereo eyes use the plain eye view, so touch yaw has no effect in VR mode.
            Matrix.multiplyMM(mMVP, 0, perspective, 0, eye.getEyeView(), 0);
            checkGLError("eye.getType() != 0");
        }

        switch (mInputFrameFormat) {
            case TEXTURE_RGBA:
                //Specify the shader
                GLES20.glUseProgram(mProgramIdSphereRGBA);
                checkGLError("glUseProgram");

                //Apply the projection and view transformation
                GLES20.glUniformMatrix4fv(mVPMatrixHandleSphereRGBA, 1, false, mMVP, 0);
                checkGLError("mVPMatrixHandle");
                // No sampler unit is set for sTexture. It keeps its link-time value of 0, which
                // matches the GL_TEXTURE0 bound below.
                checkGLError("glUniform1i");
                // Strides are in bytes: 3 floats * 4 = 12 per position and 2 * 4 = 8 per texture
                // coordinate, matching the tightly packed arrays from createSphere.
                GLES20.glVertexAttribPointer(mPositionHandleSphereRGBA, 3, GLES20.GL_FLOAT, false, 3 * 4, mVertexBuffer);
                GLES20.glVertexAttribPointer(mTexCoorHandleSphereRGBA, 2, GLES20.GL_FLOAT, false, 2 * 4, mTexCoorBuffer);
                checkGLError("glVertexAttribPointer");
                GLES20.glEnableVertexAttribArray(mPositionHandleSphereRGBA);
                checkGLError("positionHandle");
                GLES20.glEnableVertexAttribArray(mTexCoorHandleSphereRGBA);
                checkGLError("texCoorHandle");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                checkGLError("glActiveTexture");
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureIdRGBA);
                checkGLError("glBindTexture");
                break;

            case TEXTURE_YUV420:
                //Specify the shader
                GLES20.glUseProgram(mProgramIdSphereYUV420);
                checkGLError("glUseProgram");

                //Apply the projection and view transformation
                GLES20.glUniformMatrix4fv(mVPMatrixHandleSphereYUV420, 1, false, mMVP, 0);
                checkGLError("mVPMatrixHandle");
                // Units 2, 3 and 4 must match the GL_TEXTURE2, 3 and 4 bound below. Changing one
                // side without the other samples the wrong plane.
                GLES20.glUniform1i(mTextureHandleSphereY, 2);
                checkGLError("glUniform1i");
                GLES20.glUniform1i(mTextureHandleSphereU, 3);
                checkGLError("glUniform1i");
                GLES20.glUniform1i(mTextureHandleSphereV, 4);
                checkGLError("glUniform1i");
                GLES20.glVertexAttribPointer(mPositionHandleSphereYUV420, 3, GLES20.GL_FLOAT, false, 3 * 4, mVertexBuffer);
                GLES20.glVertexAttribPointer(mTexCoorHandleSphereYUV420, 2, GLES20.GL_FLOAT, false, 2 * 4, mTexCoorBuffer);
                checkGLError("glVertexAttribPointer");
                GLES20.glEnableVertexAttribArray(mPositionHandleSphereYUV420);
                checkGLError("positionHandle");
                GLES20.glEnableVertexAttribArray(mTexCoorHandleSphereYUV420);
                checkGLError("texCoorHandle");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                checkGLError("glActiveTexture");
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIdY);
                checkGLError("glBindTexture");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                checkGLError("glActiveTexture");
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIdU);
                checkGLError("glBindTexture");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                checkGLError("glActiveTexture");
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIdV);
                checkGLError("glBindTexture");
                break;
            default:
                break;
        }

        //Draw the vertex
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, iCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        checkGLError("glDrawElements");
        Log.i("LeProgram", "drawFrame on java - " + eye.getType());
    }

    // FRAME_FORMAT_NUM means no frame format has been set yet
    private int mInputFrameFormat = FRAME_FORMAT_NUM;
    private int mTextureTarget = -1;
    private int size;

    /**
     * Leaves the new texture bound to textureTarget. Clamp-to-edge wrapping with a non-mipmap
     * minifying filter keeps the texture usable for external OES targets and for non-power-of-two
     * 2D uploads in GLES 2.0.
     */
    private int createTexture(int textureTarget) {

        int[] textures = new int[1];
        // Generate the texture
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(textureTarget, textures[0]);
        GLES20.glTexParameterf(textureTarget,
                GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
        GLES20.glTexParameterf(textureTarget,
                GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget,
                GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(textureTarget,
                GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

        return textures[0];
    }

    /**
     * Builds a sphere of the given radius as a grid of (perNum + 1) rows by (2 * perNum + 1)
     * columns. With perNum = 30 that is 31 rows of 61 vertices: 1891 vertices, 5673 position
     * floats, 3782 texture floats and 10800 indices. Indices are drawn as GL_UNSIGNED_SHORT, so
     * the vertex count must stay below 65536, which holds for perNum up to 180.
     */
    private void createSphere(float radius, int perNum) {

        // Generate and get the position data
        float[] pos = new float[(2 * perNum + 1) * (perNum + 1) * 3];
        float[] textures = new float[(2 * perNum + 1) * (perNum + 1) * 2];
        iCount = perNum * perNum * 2 * 6;
        short[] index = new short[iCount];

        int pointIndex = 0;
        int indexCount = 0;

        for (float i = 0; i <= perNum; i++) // i is the latitude
        {
            float ff = i / perNum;
            // Row 0 gives r2 = pi/2, the top pole where y = radius, and row perNum gives -pi/2,
            // the bottom pole.
            double r2 = Math.PI / 2 - ff * Math.PI;   // r2 is the latitude
            double y2 = radius * Math.sin(r2);
            for (float j = 0; j <= perNum * 2; j++) // j is the longitude
            {
                float ff1 = j / (perNum * 2);
                // Longitude runs from -pi to pi. At the middle column (j = perNum) and the equator
                // row (i = perNum / 2), x = 0 and z = -radius, so texture point (0.5, 0.5) lies on
                // the -Z axis.
                double r3 = ff1 * Math.PI * 2 - Math.PI;    // r3 is the longitude
                double x2 = radius * Math.cos(r2) * Math.sin(r3);
                double z2 = -radius * Math.cos(r2) * Math.cos(r3);
                pos[pointIndex * 3 + 0] = (float) x2;
                pos[pointIndex * 3 + 1] = (float) y2;
                pos[pointIndex * 3 + 2] = (float) z2;

                // Calculate the texture position
                textures[pointIndex * 2 + 0] = ff1;
                textures[pointIndex * 2 + 1] = ff;
                pointIndex++;

                // Generate the index
                if (i == perNum || j == perNum * 2) {
                    continue;
                }
                // Each quad becomes two triangles that share its diagonal. With perNum = 30 (61
                // columns), the first quad is 0, 1, 61 and then 1, 61, 62. The row and column
                // values are floats but whole numbers, so the casts to short are exact.
                index[indexCount++] = (short) (i * (perNum * 2 + 1) + j);
                index[indexCount++] = (short) (i * (perNum * 2 + 1) + j + 1);
                index[indexCount++] = (short) ((i + 1) * (perNum * 2 + 1) + j);
                index[indexCount++] = (short) (i * (perNum * 2 + 1) + j + 1);
                index[indexCount++] = (short) ((i + 1) * (perNum * 2 + 1) + j);
                index[indexCount++] = (short) ((i + 1) * (perNum * 2 + 1) + j + 1);
            }
        }
        // GL reads vertex data from native memory, so the arrays are copied into direct buffers in
        // native byte order. Each is rewound to position 0 because glVertexAttribPointer and
        // glDrawElements read from the buffer's current position.
        ByteBuffer vbb = ByteBuffer.allocateDirect(pos.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asFloatBuffer();
        mVertexBuffer.put(pos);
        mVertexBuffer.position(0);


        ByteBuffer tbb = ByteBuffer.allocateDirect(textures.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        mTexCoorBuffer = tbb.asFloatBuffer();
        mTexCoorBuffer.put(textures);
        mTexCoorBuffer.position(0);

        ByteBuffer ibb = ByteBuffer.allocateDirect(index.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
        indexBuffer.put(index);
        indexBuffer.position(0);
    }

}
