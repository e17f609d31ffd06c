/*
 * Shows the images of one gallery item, passed in the launching intent, as swipeable pages with a
 * circle indicator and previous/next buttons. One index field is moved by the buttons and
 * overwritten on each page selection, so swipes and button taps stay in step. Tapping an image
 * opens its wall detail screen when the image has a comment id.
 */
package com.pelrelix.shok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.pelrelix.shok.adapter.FamePhotoAdapter;
import com.pelrelix.shok.adapter.IPhotoClickListener;
import com.pelrelix.shok.domain.GalleryItem;
import com.pelrelix.shok.domain.ImageItem;
import com.pelrelix.widget.ExAQuery;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class FamePhotoActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, IPhotoClickListener {
	private int currentIndex = 0;
	private ViewPager viewPager;
	private ExAQuery aqSub;
	private List<ImageItem> imageItems = new ArrayList<>();
	
	@Override
	int layoutId() {
		return R.layout.activity_fame_photo;
	}
	
	@Override
	protected View getActionBarView() {
		View actionbarView = View.inflate(getActivityContext(),
				R.layout.actionbar_back, null);
		aqSub = new ExAQuery(actionbarView);
		aqSub.id(R.id.imgBack).visible();
		aqSub.id(R.id.llBack).clicked(this);
		
		return actionbarView;
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		GalleryItem galleryItem = (GalleryItem) getIntent().getSerializableExtra("fame_photo");
		imageItems = galleryItem.getImages();
		// This uses aqSub, which getActionBarView creates, so the action bar view must already be
		// built when init runs.
		aqSub.id(R.id.tvTitle).text(galleryItem.getGroupName());
		
		aq.id(R.id.cmdPrev).clicked(this);
		aq.id(R.id.cmdNext).clicked(this);
		viewPager = (ViewPager)aq.id(R.id.pager).getView();
		viewPager.setOnPageChangeListener(this);
		
		CirclePageIndicator indicator = (CirclePageIndicator)aq.id(R.id.indicator).getView();
		
		FamePhotoAdapter adapter = new FamePhotoAdapter(imageItems, this);
		viewPager.setAdapter(adapter);
		// Linking the indicator takes over the pager's page listener, so this activity also
		// registers on the indicator to keep getting page selections.
		indicator.setViewPager(viewPager);
		indicator.setOnPageChangeListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cmdPrev:
			currentIndex --;
			if(currentIndex < 0) {
				currentIndex = 0;
			}
			displayPhoto();
			break;
		case R.id.cmdNext:
			currentIndex ++;
			// Next stops at the last page. With three images at index 2, the step to 3 is clamped
			// back to 2.
			if(currentIndex >= imageItems.size()) {
				currentIndex = imageItems.size() - 1;
			}
			
			displayPhoto();
			break;
		case R.id.llBack:
			finish();
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentIndex = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	private void displayPhoto() {
		// With an empty list the next-button clamp leaves the index at -1, and this check skips
		// the pager call.
		if(currentIndex >= 0 && currentIndex < imageItems.size()) {
			viewPager.setCurrentItem(currentIndex);
		}
	}
	
	@Override
	public void onPhotoItemClicked(int position, ImageItem imageItem) {
		// Only images linked to a comment open the detail screen; taps on other images do nothing.
		if(!TextUtils.isEmpty(imageItem.getCommentId())) {
            Intent intent = new Intent(this, WallDetailActivity.class);
            intent.putExtra("comment_id", imageItem.getCommentId());

            goToActivity(intent);
        }
	}
}
