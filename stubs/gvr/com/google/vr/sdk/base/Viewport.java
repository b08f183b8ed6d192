/*
 * Stand-in for the Google VR SDK's Viewport, which no registry here serves. GvrView's stand-in
 * hands one to onFinishFrame; this library reads nothing from it.
 */
package com.google.vr.sdk.base;

/**
 * Empty here, unlike the SDK class, which carries x, y, width and height.
 */
public class Viewport {
}
