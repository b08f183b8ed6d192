/*
 * Stand-in for the Google VR SDK's GvrLayout, which no registry here serves. A real app builds
 * against the Google VR SDK instead. Only the members that this library calls: a FrameLayout that
 * shows the presentation view, with no UI overlay, distortion or head tracking of its own.
 */
package com.google.vr.ndk.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class GvrLayout extends FrameLayout {
    private final GvrApi gvrApi = new GvrApi();
    private final GvrUiLayout uiLayout = new GvrUiLayout();

    public GvrLayout(Context context) {
        super(context);
    }

    public GvrLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public GvrApi getGvrApi() {
        return gvrApi;
    }

    public GvrUiLayout getUiLayout() {
        return uiLayout;
    }

    public void setPresentationView(View view) {
        addView(view);
    }

    /**
     * These are empty here, while the real GvrLayout pauses and resumes its GVR rendering and, in
     * shutdown, releases its native resources.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void shutdown() {
    }
}
