/*
 * Stand-in for the Google VR SDK's UI layout, which no registry here serves: it holds the UI layer.
 */
package com.google.vr.ndk.base;

public class GvrUiLayout {
    private final UiLayer uiLayer = new UiLayer();

    public UiLayer getUiLayer() {
        return uiLayer;
    }
}
