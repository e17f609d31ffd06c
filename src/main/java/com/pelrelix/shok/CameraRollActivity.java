/*
 * BaseActivity.onCreate builds the back bar through getActionBarView, and then init finds the
 * sticky-header grid and queues a GetLocalGallery request on the spice manager. On success the
 * loading spinner is hidden and a CameraRollAdapter over the result is set on the grid. On failure
 * only the spinner is hidden, so the grid stays empty. The back bar's click finishes without
 * setting a result, so the caller gets RESULT_CANCELED.
 */
package com.pelrelix.shok;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.pelrelix.shok.adapter.CameraRollAdapter;
import com.pelrelix.shok.parsedata.CameraRollItemList;
import com.pelrelix.shok.request.GetLocalGallery;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.widget.ExAQuery;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

/**
 * Lists the device's images grouped by folder. Tapping one returns its absolute file path as
 * "image_path" with RESULT_OK.
 */
public class CameraRollActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * The caller must read the chosen path with this same key.
	 */
	private static final String IMAGE_PATH = "image_path";
	private StickyGridHeadersGridView gridCameraRoll;
	private CameraRollAdapter adapter;

	@Override
	int layoutId() {
		return R.layout.activity_camera_roll;
	}

	@Override
	protected View getActionBarView() {
		// Inflated with a null parent, so it gets its layout params only when BaseActivity
		// installs it with MATCH_PARENT in both directions.
		View actionbarView = getLayoutInflater().inflate(R.layout.actionbar_back, null);
		ExAQuery aqSub = new ExAQuery(actionbarView);
		aqSub.id(R.id.imgBack).visible();
		aqSub.id(R.id.llBack).clicked(this);
		aqSub.id(R.id.tvTitle).text(R.string.camera_roll);
		return actionbarView;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		gridCameraRoll = (StickyGridHeadersGridView) aq.id(R.id.gridCameraRoll).getView();
		gridCameraRoll.setOnItemClickListener(this);
		// adapter stays null until this request succeeds. The grid has no items before then, so
		// onItemClick cannot run while adapter is null.
		getSpiceManager().execute(new GetLocalGallery(this), new SimpleSpiceListener<CameraRollItemList>() {
			@Override
			public void onRequestSuccess(CameraRollItemList result) {
				aq.id(R.id.progressLoading).gone();
				adapter = new CameraRollAdapter(getActivityContext(), result);
				gridCameraRoll.setAdapter(adapter);
			}

			@Override
			public void onRequestFailure(SpiceException ex) {
				// The super call keeps SimpleSpiceListener's own failure handling before the
				// spinner is hidden.
				super.onRequestFailure(ex);
				aq.id(R.id.progressLoading).gone();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the back bar registers this activity as a click listener, so reaching here means
		// leaving with no result.
		finish();
	}

	/**
	 * The grid passes the position within the adapter's items; headers and fillers are not
	 * clickable.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, adapter.getItem(position).getImagePath()));
		finish();
	}
}
