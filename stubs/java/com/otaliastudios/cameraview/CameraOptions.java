/*
 * Stand-in for CameraView 1.x's CameraOptions (com.otaliastudios.cameraview.CameraOptions); the served
 * CameraView 2.x has another API. Only getSupportedFlash(), which this app calls. This is not the real
 * library.
 */
package com.otaliastudios.cameraview;

import java.util.Collections;
import java.util.Set;

public class CameraOptions {

    private final Set<Flash> supportedFlash;

    CameraOptions(Set<Flash> supportedFlash) {
        this.supportedFlash = Collections.unmodifiableSet(supportedFlash);
    }

    /** The flash modes the opened camera supports. */
    public Set<Flash> getSupportedFlash() {
        return supportedFlash;
    }
}
