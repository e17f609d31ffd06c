/*
 * Camera screen built on CameraView. onCreateView inflates the layout itself, maps pinch to zoom
 * and tap to focus, and reads the single-shot and gallery settings from the host if the host
 * implements ICameraContractor. A capture click applies the flash choice and takes a picture. The
 * JPEG is decoded, saved as a timestamped file in the public DCIM folder and passed to onResult,
 * which either returns the path to the host and finishes, or refreshes the last-photo thumbnail
 * for another shot. The preview starts in onResume, stops in onPause, and the camera view is
 * destroyed on detach.
 */
package com.pelrelix.shok.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrelix.shok.GlideApp;
import com.pelrelix.shok.ICameraContractor;
import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.CameraRollItem;
import com.pelrelix.shok.request.GetLastPhotoGallery;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.utility.FileUtil;
import com.pelrelix.widget.ExAQuery;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraTakingFragment extends BaseFragment implements View.OnClickListener {

	public static final String IMAGE_PATH_KEY = "imagePath";

	/**
	 * Hides the base class's aq field. Because onCreateView here does not call super, the base
	 * field stays unset, and this class uses only this one.
	 */
	private ExAQuery aq;
	private CameraView cameraView;
	private boolean isUseFrontCamera;
	private String flashMode;
	/**
	 * Holds the user's flash toggle, not whether the hardware supports flash. It resets to false
	 * in init, flips on each flash click, and is checked against the supported modes only at
	 * capture time.
	 */
	private boolean hasFlash;
	private boolean isSingleShot;
	private boolean shouldShowGallery;
	private ICameraContractor cameraContractor;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getActivity() instanceof ICameraContractor)
			cameraContractor = (ICameraContractor) getActivity();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Relies on onCreateView having assigned cameraView before the fragment detaches.
		cameraView.destroy();
		cameraContractor = null;
	}

	@Override
	int layoutId() {
		return R.layout.fragment_camera_taking;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated against the container without attaching to it. This replaces the base
		// onCreateView, so the base init(View) hook does not run; the private init() below is used
		// instead.
		View content = inflater.inflate(R.layout.fragment_camera_taking, container, false);
		cameraView = (CameraView) content.findViewById(R.id.camera);
		cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
		cameraView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER);

		aq = new ExAQuery(content);

		isUseFrontCamera = false;
		// onAttach runs before this method, so the contractor is already known here. Both flags
		// are false when the host is not an ICameraContractor.
		isSingleShot = cameraContractor != null && cameraContractor.isSingleShot();
		shouldShowGallery = cameraContractor != null && cameraContractor.shouldShowGallery();
		init();
		return content;
	}

	private void init() {
		aq.id(R.id.imgCapture).clicked(this);
		aq.id(R.id.imgFlash).clicked(this);
		aq.id(R.id.imgRotateCamera).clicked(this);

		// The gallery thumbnail and the close button mirror each other: exactly one of them is
		// visible, depending on shouldShowGallery.
		aq.id(R.id.imgCapturePhoto).clicked(this).visibility(shouldShowGallery ? View.VISIBLE : View.INVISIBLE);
		aq.id(R.id.imgCloseCamera).clicked(this).visibility(shouldShowGallery ? View.INVISIBLE : View.VISIBLE);

		hasFlash = false;

		// Always shows the no-flash icon here, because hasFlash was reset on the line above.
		aq.id(R.id.imgFlash).image(hasFlash ? R.drawable.flash_icon : R.drawable.noflash_icon);

		cameraView.addCameraListener(new CameraListener() {
			@Override
			public void onCameraOpened(CameraOptions options) {
				super.onCameraOpened(options);
			}

			@Override
			public void onPictureTaken(byte[] jpeg) {
				super.onPictureTaken(jpeg);
				// Decodes the JPEG within a 1280 by 960 bound and delivers the bitmap through the
				// callback.
				CameraUtils.decodeBitmap(jpeg, 1280, 960, new CameraUtils.BitmapCallback() {
					@Override
					public void onBitmapReady(final Bitmap bitmap) {
						// The photo goes to the shared DCIM directory. Any failure in saving or in
						// onResult is only printed, and the photo path reaches no caller.
						File photoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
						try {
							// Create a filename for photo
							File image = new File(photoDirectory, getPhotoFilename());

							FileUtil.saveBitmap(bitmap, image.getAbsolutePath());

							onResult(image.getAbsolutePath());
						} catch (Throwable error) {
							error.printStackTrace();
						}
					}
				});
			}
		});

		// Fills the thumbnail with the newest gallery photo as soon as the screen is built.
		getLastPhoto();
	}

	private String getPhotoFilename() {
		// Locale.US keeps the stamp's digits ASCII whatever the device locale is. The stamp has
		// one-second resolution, so two captures in the same second get the same name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return "Photo_" + timeStamp + ".jpg";
	}

	private void getLastPhoto() {
		// Uses the base class's constractor, so the host must implement IContractor. The request
		// runs through its SpiceManager, and the success callback loads the image into the
		// thumbnail.
		constractor.getSpiceManager().execute(new GetLastPhotoGallery(getActivity()),
				new SimpleSpiceListener<CameraRollItem>() {
					@Override
					public void onRequestSuccess(CameraRollItem result) {
						// Skips a null or empty result. It also skips the load when the thumbnail
						// view is no longer found, because the callback arrives asynchronously.
						if (result != null && !TextUtils.isEmpty(result.getImagePath()) && aq.id(R.id.imgCapturePhoto).getView() != null) {
							GlideApp.with(CameraTakingFragment.this.getContext()).load(new File(result.getImagePath())).into(aq.id(R.id.imgCapturePhoto).getImageView());
						}
					}
				});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with start in onResume, so the camera runs only while the fragment is resumed.
		cameraView.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		cameraView.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgCapture:
			try {
				// Flash fires only if the user turned it on and the camera lists Flash.ON as
				// supported; otherwise it is forced off before capture. Any exception here is
				// printed and no picture is taken.
				if (hasFlash && cameraView.getCameraOptions().getSupportedFlash().contains(Flash.ON)) {
					cameraView.setFlash(Flash.ON);
				} else {
					cameraView.setFlash(Flash.OFF);
				}
				cameraView.capturePicture();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		// Tapping the thumbnail closes the screen, as the close button does.
		case R.id.imgCapturePhoto:
			getActivity().finish();
		case R.id.imgCloseCamera:
			getActivity().finish();
			break;
		case R.id.imgFlash:
			// Only the icon changes here; the chosen mode reaches the camera at the next capture.
			hasFlash = !hasFlash;
			changeFlash();
			break;
		case R.id.imgRotateCamera:
			isUseFrontCamera = !isUseFrontCamera;
			// Switches the preview between the back and front cameras.
			cameraView.toggleFacing();
			break;
		}

	}

	private void changeFlash() {
		aq.id(R.id.imgFlash).image(hasFlash ? R.drawable.flash_icon : R.drawable.noflash_icon);
	}

	/**
	 * Runs from the bitmap callback after the file is saved. In single-shot mode it returns the
	 * absolute path under IMAGE_PATH_KEY with RESULT_OK and closes the activity. Otherwise the
	 * camera stays open and the last-photo thumbnail is requested again.
	 */
	public void onResult(String imagePath) {
		if (isSingleShot) {
			Intent result = new Intent();
			result.putExtra(IMAGE_PATH_KEY, imagePath);
			getActivity().setResult(Activity.RESULT_OK, result);
			getActivity().finish();
		} else {
			getLastPhoto();
		}
	}
}
