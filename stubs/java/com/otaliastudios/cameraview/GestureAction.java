/*
 * Stand-in for CameraView 1.x's GestureAction (com.otaliastudios.cameraview.GestureAction); the served
 * CameraView 2.x has another API. Only the values this app uses. This is not the real library.
 */
package com.otaliastudios.cameraview;

public enum GestureAction {
    ZOOM,
    FOCUS_WITH_MARKER
}
