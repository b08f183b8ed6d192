/*
 * GLES 2 program building in three steps: compile each shader, attach and link two of them, then
 * confirm the link. Failures are logged under the GLHelper tag and reported by return value, never
 * thrown.
 */
package com.letv.pano.vrlib.glutils;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Shader and program helpers for LeProgram. Must run on the GL thread.
 */
public class GLHelper {
    private static final String TAG = "GLHelper";

    /**
     * Returns the compiled shader's id, or 0 when it does not compile.
     */
    public static int compileScript(int type, String source) {
        // If no shader could be created, the status query leaves status[0] at 0, so that path also
        // ends in returning 0.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Returns the program id whether or not the link worked. checkProgram is the step that tells
     * which.
     */
    public static int linkAttach(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        return program;
    }

    /**
     * On false the program is left for the caller to dispose of. An id of 0 here means
     * glCreateProgram had failed.
     */
    public static boolean checkProgram(int program) {
        if (program == 0) {
            Log.e(TAG, "no program");
            return false;
        }
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link program " + program + ": " + GLES20.glGetProgramInfoLog(program));
            return false;
        }
        return true;
    }
}
