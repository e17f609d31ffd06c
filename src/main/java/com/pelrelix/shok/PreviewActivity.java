/*
 * Shows one photo in full, with an optional group date and name above it, taken from a sticky
 * ViewPhotoDetail event. The activity subscribes on resume and unsubscribes on pause, so each
 * resume receives the most recent event again and refills the view. The back button closes the
 * screen.
 */
package com.pelrelix.shok;

import android.view.View;

import com.pelrelix.shok.event.ViewPhotoDetail;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.widget.ExAQuery;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

public class PreviewActivity extends BaseActivity implements View.OnClickListener {

	@Override
	int layoutId() {
		return R.layout.activity_preview;
	}

	@Override
	protected View getActionBarView() {
		View actionbarView = getLayoutInflater().inflate(R.layout.actionbar_back, null);
		ExAQuery aqSub = new ExAQuery(actionbarView);
		aqSub.id(R.id.imgBack).visible();
		aqSub.id(R.id.llBack).clicked(this);
		return actionbarView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sticky registration hands over the last posted ViewPhotoDetail at once, so the event can
		// be posted before this activity opens.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(ViewPhotoDetail event) {
		ImageLoader.getInstance().displayImage(event.getImage().getPhotoUrl(), aq.id(R.id.imgPhotoDetail).getImageView(),
				GeneralUtil.getStrectchDisplayOption(R.drawable.default_img));
		// With no group, the header fields keep whatever text the layout gives them.
		if (event.getGroup() != null) {
			aq.id(R.id.tvHeaderDate).text(event.getGroup().getFormattedCreateAt());
			aq.id(R.id.tvHeaderName).text(event.getGroup().getGroupName());
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
