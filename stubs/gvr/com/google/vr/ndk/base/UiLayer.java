/*
 * Stand-in for the Google VR SDK's UI layer (settings button, back button, alignment marker),
 * which no registry here serves. The stand-in draws no overlay, so its setters have nothing to do.
 */
package com.google.vr.ndk.base;

public class UiLayer {
    public void setSettingsButtonEnabled(boolean enabled) {
    }

    /**
     * The listener is dropped here; the real UiLayer runs it when its back button is tapped.
     */
    public void setBackButtonListener(Runnable listener) {
    }

    public void setAlignmentMarkerEnabled(boolean enabled) {
    }
}
