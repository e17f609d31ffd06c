package com.pelrelix.shok;

import android.os.Bundle;

import com.pelrelix.shok.fragment.CameraTakingFragment;

/**
 * Hosts CameraTakingFragment full screen. With the "single_shot" extra the fragment returns the
 * saved photo as "imagePath" and closes; otherwise it keeps shooting and shows the last photo.
 */
public class CameraTakingActivity extends BaseActivity implements ICameraContractor {
	private boolean singleShot;

	@Override
	int layoutId() {
		return R.layout.activity_camera_taking;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		singleShot = getIntent().getBooleanExtra("single_shot", false);
		getSupportActionBar().hide();
		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, new CameraTakingFragment()).commit();
		}
	}

	@Override
	public boolean isSingleShot() {
		return singleShot;
	}

	@Override
	public boolean shouldShowGallery() {
		return !singleShot;
	}
}
