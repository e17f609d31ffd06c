/*
 * Stand-in for CameraView 1.x (com.otaliastudios.cameraview.CameraView); the served CameraView 2.x has
 * another API. Only the members this app calls. It drives no camera hardware: start() "opens" a camera
 * (the back one supports flash, the front one does not) and capturePicture() produces a real JPEG of a
 * plain 1280x960 frame, lighter when the flash is on. Listeners are called on the main thread.
 * This is not the real library.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class CameraView extends FrameLayout {

    private static final int PICTURE_WIDTH = 1280;
    private static final int PICTURE_HEIGHT = 960;
    private static final int JPEG_QUALITY = 90;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<CameraListener>();
    private CameraOptions cameraOptions;
    private boolean useFrontCamera;
    private Flash flash = Flash.OFF;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps a touch gesture to a camera action. There is no preview or lens here to zoom or focus, so the
     * mapping has no effect.
     */
    public void mapGesture(Gesture gesture, GestureAction action) {
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /** Opens the camera, then calls onCameraOpened with what it supports. */
    public void start() {
        if (cameraOptions != null) {
            return;
        }
        final CameraOptions options = new CameraOptions(useFrontCamera
                ? EnumSet.of(Flash.OFF) : EnumSet.of(Flash.OFF, Flash.ON));
        cameraOptions = options;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraOptions != options) {
                    return; // closed again before the callback ran
                }
                for (CameraListener listener : new ArrayList<CameraListener>(listeners)) {
                    listener.onCameraOpened(options);
                }
            }
        });
    }

    /** Closes the camera. */
    public void stop() {
        cameraOptions = null;
    }

    /** Closes the camera and drops the listeners. */
    public void destroy() {
        stop();
        listeners.clear();
    }

    /** The options of the open camera, or null while it is closed. */
    public CameraOptions getCameraOptions() {
        return cameraOptions;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    /** Switches between the back and the front camera, reopening it if it is open. */
    public void toggleFacing() {
        useFrontCamera = !useFrontCamera;
        if (cameraOptions != null) {
            stop();
            start();
        }
    }

    /** Takes a picture with the open camera and hands the JPEG to onPictureTaken. Does nothing while closed. */
    public void capturePicture() {
        if (cameraOptions == null) {
            return;
        }
        boolean flashFired = flash == Flash.ON && cameraOptions.getSupportedFlash().contains(Flash.ON);
        Bitmap frame = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(flashFired ? Color.rgb(224, 224, 224) : Color.rgb(48, 48, 48));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        frame.recycle();
        final byte[] jpeg = out.toByteArray();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : new ArrayList<CameraListener>(listeners)) {
                    listener.onPictureTaken(jpeg);
                }
            }
        });
    }
}
