/*
 * Shows tournament categories in a grid, with a countdown to the end of the first category after
 * sorting. requestData merges the categories of every returned tournament into one deduplicated
 * list that the adapter already holds. loadData then sorts that list by order, refreshes the grid
 * and updates the countdown. A Timer built in init calls onTick to refresh the countdown, and it
 * runs only between onResume and onPause. The EventBus registration follows the same span, and
 * through it a prize click opens the details of the first tournament.
 */
package com.pelrelix.shok.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelrelix.shok.R;
import com.pelrelix.shok.StandingActivity;
import com.pelrelix.shok.TournamentDetailActivity;
import com.pelrelix.shok.adapter.TournamentAdapter;
import com.pelrelix.shok.domain.Category;
import com.pelrelix.shok.domain.Tournament;
import com.pelrelix.shok.event.PrizeClick;
import com.pelrelix.shok.parsedata.TournamentList;
import com.pelrelix.shok.request.GetTournamentAndStanding;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.utility.IScheduleTask;
import com.pelrelix.utility.Timer;
import com.pelrelix.utility.Utilities;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Period;

public class TournamentFragment extends BaseFragment implements View.OnClickListener, IScheduleTask,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<GridView> {

	/**
	 * Interval handed to Timer, 1000 * 60; the countdown text is no finer than whole minutes.
	 */
	private static final int TICK = 1000 * 60;

	private String tournamentEnding;
	private Timer timer;
	private TournamentAdapter adapter;
	private GridView gridView;
	private TournamentList data;
	private String remainingText;

	/**
	 * The same list object is given to the adapter in init. It is therefore filled and sorted in
	 * place and announced with notifyDataSetChanged, never replaced.
	 */
	private List<Category> categories = new ArrayList<Category>();

	@Override
	int layoutId() {
		return R.layout.fragment_tournament;
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);

		// timer is created in init, so these lifecycle calls rely on init having run before the
		// fragment pauses or resumes.
		if (timer.isStarted()) {
			timer.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);

		if (!timer.isStarted()) {
			timer.start();
		}
	}

	public void onEvent(PrizeClick event) {

		if (data != null && data.size() > 0) {
			Intent intent = new Intent(getActivity(), TournamentDetailActivity.class);
			intent.putExtra("tournament_data", data.get(0));
			goToActivity(intent);
		}
		else {
			Utilities.showAlert(getContext(), null, getString(R.string.msg_no_upcoming_tour), getString(R.string.ok));
		}

	}

	@Override
	protected void init(View rootView) {

		gridView = (GridView) aq.id(R.id.gridTournament).getView();
		gridView.setOnItemClickListener(this);

		timer = new Timer(TICK, this);

		adapter = new TournamentAdapter(getActivity(), categories);
		gridView.setAdapter(adapter);

		requestData();
	}

	private void requestData() {
		constractor.getSpiceManager().execute(new GetTournamentAndStanding(), new SimpleSpiceListener<TournamentList>() {
			@Override
			public void onRequestSuccess(TournamentList result) {

				data = result;
				for (Tournament tournament : result) {
					for (Category cat : tournament.getCategory()) {
						// contains relies on Category equality, so a category shared by several
						// tournaments is listed once.
						if (!categories.contains(cat)) {
							categories.add(cat);
						}
					}
				}

				loadData();
			}
		});
	}

	private void updateTimeRemaining() throws Exception {

		if (categories.size() != 0) {
			// Reads the end time from the first category, which after the sort in loadData is the
			// one with the lowest order.
			final Category category = categories.get(0);
			tournamentEnding = category.getTournamentEnding();
			if (tournamentEnding != null) {
				final DateTime end = GeneralUtil.stringToDateTime(tournamentEnding, "yyyy-MM-dd HH:mm:ss ZZZ");
				DateTime now = new DateTime();
				Period p = new Period(now, end);

				// Whole days come from Days.daysBetween, while hours and minutes come from the
				// Period's own fields. An end 2 days, 3 hours and 5 minutes away gives "2d 3h
				// 5min". Parts that are zero or negative are left out, so an end time already past
				// gives an empty string.
				int days = Days.daysBetween(now, end).getDays();
				int hours = p.getHours();
				int minutes = p.getMinutes();

				remainingText = "";
				if (days > 0) {
					remainingText += days + "d ";
				}

				if (hours > 0) {
					remainingText += hours + "h ";
				}

				if (minutes > 0) {
					remainingText += minutes + "min";
				}

				// Posts the label update to the UI thread, so it works whether the call comes from
				// loadData or from a Timer tick.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						aq.id(R.id.tvRemaining).text(remainingText);
					}
				});
			}
		}
	}

	private void loadData() {

		if (getActivity() != null && !getActivity().isFinishing()) {

			Collections.sort(categories, new Comparator<Category>() {
				@Override
				public int compare(Category a, Category b) {
					// Null categories sort first; all others sort by ascending getOrder().
					return a == null && b == null ? 0 : a == null ? -1 : b == null ? 1 : a.getOrder() < b.getOrder() ? -1 : a.getOrder() == b.getOrder() ? 0 : 1;
				}
			});

			aq.id(R.id.llRemaining).visible();
			aq.id(R.id.progressLoading).invisible();

			adapter.notifyDataSetChanged();

			try {
				// Parsing and time errors are printed rather than thrown, so the grid still
				// appears.
				updateTimeRemaining();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imvTrophy:
			break;
		}
	}

	@Override
	public void onTick() throws Exception {
		updateTimeRemaining();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		final Category item = adapter.getItem(position);
		Intent intent = new Intent(getActivity(), StandingActivity.class);
		// The tapped category is passed whole as an extra to the standings screen.
		intent.putExtra("category", item);

		constractor.goToActivity(intent);
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {

	}

}
