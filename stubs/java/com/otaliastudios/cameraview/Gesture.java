/*
 * Stand-in for CameraView 1.x's Gesture (com.otaliastudios.cameraview.Gesture); the served CameraView 2.x
 * has another API. Only the values this app uses. This is not the real library.
 */
package com.otaliastudios.cameraview;

public enum Gesture {
    PINCH,
    TAP
}
