/*
 * Stand-in for CameraView 1.x's CameraListener (com.otaliastudios.cameraview.CameraListener); the served
 * CameraView 2.x has another API. Only the two callbacks this app overrides; both are called on the main
 * thread. This is not the real library.
 */
package com.otaliastudios.cameraview;

public abstract class CameraListener {

    /** The camera was opened; options tell what it supports. */
    public void onCameraOpened(CameraOptions options) {
    }

    /** A picture was taken; jpeg holds the JPEG-encoded image. */
    public void onPictureTaken(byte[] jpeg) {
    }
}
