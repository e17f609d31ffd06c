/*
 * Stand-in for CameraView 1.x's CameraUtils (com.otaliastudios.cameraview.CameraUtils); the served
 * CameraView 2.x has another API. Only decodeBitmap, which this app calls. This is not the real library.
 */
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CameraUtils {

    public interface BitmapCallback {
        /** Gets the decoded bitmap, or null if the data could not be decoded. */
        void onBitmapReady(Bitmap bitmap);
    }

    private CameraUtils() {
    }

    /**
     * Decodes a JPEG into a bitmap no larger than maxWidth x maxHeight, keeping its aspect ratio, and
     * hands it to the callback on the calling thread.
     */
    public static void decodeBitmap(byte[] source, int maxWidth, int maxHeight, BitmapCallback callback) {
        callback.onBitmapReady(decodeBitmap(source, maxWidth, maxHeight));
    }

    private static Bitmap decodeBitmap(byte[] source, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }

        // Decode at the largest power-of-two reduction that still covers the target size.
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= maxWidth && height / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (bitmap == null) {
            return null;
        }

        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        int targetWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int targetHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
