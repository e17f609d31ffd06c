/*
 * Lists the standings for one category, whose id arrives through the fragment arguments set by
 * newInstance. On first display the fragment requests that category's standings, and loadData
 * inserts ad rows into the list before building the adapter. Pull-to-refresh repeats the request
 * and rebuilds the adapter. Ads are taken in turn from the application-wide ad list through a
 * queue that refills itself when drained, so they keep cycling across loads. Tapping a row opens
 * the related wall post, or shows an alert when the row has no comment id.
 */
package com.pelrelix.shok.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrelix.shok.GlobalApplication;
import com.pelrelix.shok.R;
import com.pelrelix.shok.WallDetailActivity;
import com.pelrelix.shok.adapter.StandingAdapter;
import com.pelrelix.shok.domain.Ad;
import com.pelrelix.shok.domain.Standing;
import com.pelrelix.shok.parsedata.CategoryData;
import com.pelrelix.shok.request.GetStandingByCategory;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.utility.Utilities;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class StandingFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<ListView>,
		AdapterView.OnItemClickListener {

	private static final String DATA_KEY = "standing_data";
	private PullToRefreshListView lvStanding;
	private StandingAdapter adapter;
	private String categoryId;

	/**
	 * Holds the ads not yet shown. It is kept across loads so the rotation continues where it
	 * stopped.
	 */
	private Queue<Ad> adsQueue = new LinkedList<Ad>();

	@Override
	int layoutId() {
		return R.layout.fragment_standing;
	}

	public static StandingFragment newInstance(String categoryId) {
		StandingFragment fragment = new StandingFragment();
		Bundle bundle = new Bundle();
		bundle.putString(DATA_KEY, categoryId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		categoryId = getArguments() != null ? getArguments().getString(DATA_KEY) : null;
	}

	private void addAds(List<Standing> data) {

		if (GlobalApplication.getInstance().getAds() != null && GlobalApplication.getInstance().getAds().size() > 0) {
			// Puts one ad after every ten standings. With 20 standings, j=9 inserts at 10 (size
			// becomes 21), j=20 inserts at 21 (size 22), and j=31 stops the loop. The step is 11
			// because each insert shifts the later rows down by one.
			for (int j = 9; j < data.size(); j += 11) {

				// Refilling when empty makes the ads repeat in the same order once all of them
				// have been used.
				if (adsQueue.isEmpty())
					adsQueue.addAll(GlobalApplication.getInstance().getAds());

				Standing adItem = new Standing();
				adItem.setAd(adsQueue.poll());

				data.add(j + 1, adItem);
			}
		}
	}

	private void loadData(CategoryData result) {

		aq.id(R.id.progressLoading).invisible();

		// A missing or empty list shows nothing new, and the previous adapter, if any, stays in
		// place.
		if (getActivity() != null && result != null && result.getStandings() != null && result.getStandings().size() != 0) {

			addAds(result.getStandings());

			adapter = new StandingAdapter(getActivity(), result.getStandings());
			ListView actualListView = lvStanding.getRefreshableView();
			actualListView.setAdapter(adapter);
			actualListView.setOnItemClickListener(this);
		}
	}

	@Override
	protected void init(View rootView) {
		lvStanding = (PullToRefreshListView) aq.id(R.id.lvStanding).getView();
		lvStanding.setOnRefreshListener(this);
		lvStanding.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		lvStanding.setOnItemClickListener(this);

		if (categoryId != null) {
			// If the adapter survived while the view was rebuilt, it is reattached instead of
			// fetching the data again.
			if (adapter != null) {
				lvStanding.getRefreshableView().setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			else {
				constractor.getSpiceManager().execute(new GetStandingByCategory(categoryId),
						new SimpleSpiceListener<CategoryData>() {
							@Override
							public void onRequestSuccess(CategoryData result) {
								loadData(result);
							}

							@Override
							public void onRequestFailure(SpiceException ex) {
								super.onRequestFailure(ex);
								aq.id(R.id.progressLoading).invisible();
							}
						});
			}
		}

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		constractor.getSpiceManager().execute(new GetStandingByCategory(categoryId),
				new SimpleSpiceListener<CategoryData>() {
					@Override
					public void onRequestSuccess(CategoryData result) {
						lvStanding.onRefreshComplete();

						loadData(result);
					}

					@Override
					public void onRequestFailure(SpiceException ex) {
						super.onRequestFailure(ex);
						lvStanding.onRefreshComplete();
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		final int headerCount = lvStanding.getRefreshableView().getHeaderViewsCount();

		// List positions include the pull-to-refresh header rows, so the header count is
		// subtracted to get the adapter index.
		final Standing item = adapter.getItem(position - headerCount);
		if (TextUtils.isEmpty(item.getCommentId())) {
			Utilities.showAlert(getActivity(), null, getString(R.string.msg_error_go_to_wall_post),
					getString(R.string.ok));
		}
		else {
			Intent intent = new Intent(getActivity(), WallDetailActivity.class);
			intent.putExtra("comment_id", item.getCommentId());
			goToActivity(intent);
		}
	}

}
