/*
 * Shows a pull-to-refresh grid of gallery items and loads more pages as the user scrolls. Items
 * are fetched through the shared spice manager. init starts a cached first request, and onRefresh
 * evicts that cache entry and repeats the request; both pass the result to loadData, which
 * replaces the adapter. onScroll appends older pages to the existing adapter, using the last
 * item's creation time as the cursor, while the isLoading flag keeps one page request in flight.
 * Tapping an item that has images opens it in a photo screen.
 */
package com.pelrelix.shok.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelrelix.shok.FamePhotoActivity;
import com.pelrelix.shok.R;
import com.pelrelix.shok.adapter.FameAdapter;
import com.pelrelix.shok.domain.GalleryItem;
import com.pelrelix.shok.parsedata.GalleryList;
import com.pelrelix.shok.request.GetGallery;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class FameFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<GridView>, AbsListView.OnScrollListener {

	private PullToRefreshGridView gridPhotos;
	private FameAdapter adapter;
	/**
	 * Set while a page request is pending and cleared on success or failure. onScroll fires many
	 * times during one scroll, so without this flag the same page would be requested again and
	 * again.
	 */
	private boolean isLoading;

	@Override
	int layoutId() {
		return R.layout.fragment_wall_fame;
	}

	@Override
	protected void init(View rootView) {

		gridPhotos = (PullToRefreshGridView) aq.id(R.id.gridPhotos).getView();
		gridPhotos.setOnItemClickListener(this);
		gridPhotos.setOnRefreshListener(this);
		gridPhotos.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		gridPhotos.setOnScrollListener(this);

		aq.id(R.id.progressLoading).visible();

		// The request is keyed by the request class name with a 300000 ms expiry, so reopening
		// within five minutes can be answered from the RoboSpice cache instead of the network.
		constractor.getSpiceManager().execute(new GetGallery(null), GetGallery.class.getSimpleName(),
				300000L, new SimpleSpiceListener<GalleryList>() {
					@Override
					public void onRequestSuccess(GalleryList result) {
						loadData(result);
					}

					@Override
					public void onRequestFailure(SpiceException ex) {
						super.onRequestFailure(ex);
						aq.id(R.id.progressLoading).invisible();
					}
				});

	}

	private void loadData(GalleryList result) {

		aq.id(R.id.progressLoading).invisible();

		// The callback can arrive after the fragment has left its activity, and building an
		// adapter then would need a context that is gone or finishing.
		if (result != null && getActivity() != null && !getActivity().isFinishing()) {
			// A new adapter replaces any earlier one, so a refresh drops the pages that loadMore
			// appended.
			adapter = new FameAdapter(getActivity(), result);
			gridPhotos.getRefreshableView().setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GalleryItem item = adapter.getItem(position);
		// Items without images are ignored, since the photo screen would have nothing to show.
		if (item != null && item.getImages().size() > 0) {
			Intent intent = new Intent(getActivity(), FamePhotoActivity.class);
			intent.putExtra("fame_photo", item);

			goToActivity(intent);
		}
	}

	@Override
	public void onRefresh(final PullToRefreshBase<GridView> refreshView) {

		// Evicting the cached list first makes the request below, which uses the same key, go to
		// the network instead of returning the stored copy.
		constractor.getSpiceManager().removeDataFromCache(GalleryList.class, GetGallery.class.getSimpleName());
		constractor.getSpiceManager().execute(new GetGallery(null), GetGallery.class.getSimpleName(),
				300000L, new SimpleSpiceListener<GalleryList>() {
					@Override
					public void onRequestSuccess(GalleryList photos) {
						refreshView.onRefreshComplete();
						loadData(photos);
					}

					@Override
					public void onRequestFailure(SpiceException ex) {
						super.onRequestFailure(ex);
						refreshView.onRefreshComplete();
					}
				});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		loadMore(firstVisibleItem, visibleItemCount, totalItemCount);
	}

	private void loadMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Paging starts only when the last row is on screen. For example, firstVisibleItem 3 and
		// visibleItemCount 6 give 9, which matches a totalItemCount of 9.
		final int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((lastInScreen == totalItemCount) && !(isLoading) && adapter != null && adapter.getCount() > 0) {
			GalleryItem lastItem = adapter.getItem(adapter.getCount() - 1);
			// An empty creation time leaves no cursor to page from, so no further request is made.
			if (!TextUtils.isEmpty(lastItem.getCreateAt())) {
				isLoading = true;
				// This call passes no cache key, so each page is fetched fresh.
				constractor.getSpiceManager().execute(new GetGallery(lastItem.getCreateAt()),
						new SimpleSpiceListener<GalleryList>() {
							@Override
							public void onRequestFailure(SpiceException ex) {
								super.onRequestFailure(ex);
								isLoading = false;
							}

							@Override
							public void onRequestSuccess(GalleryList galleryItems) {
								isLoading = false;
								if (galleryItems != null && galleryItems.size() > 0) {
									adapter.getDatasource().addAll(galleryItems);
									adapter.notifyDataSetChanged();
								}
							}
						});
			}
		}
	}

}
