/*
 * Shows a progress view while Universal Image Loader fetches an image and hides it once loading
 * completes or fails.
 */
package com.pelrelix.shok.widget;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ProgressLoadingListener extends SimpleImageLoadingListener {
	private View progress;
	
	public ProgressLoadingListener(View progress) {
		this.progress = progress;
	}
	
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// INVISIBLE rather than GONE keeps the progress view's layout space, so surrounding views
		// do not shift when it hides.
		progress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		progress.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onLoadingStarted(String imageUri, View view) {
		progress.setVisibility(View.VISIBLE);
	}
}
