/*
 * Hosts a two-tab screen in which a TabHost strip and a swipeable pager stay in step. The tab list
 * and buildFragments share one order, wall then gallery, so a tab index and a page index are the
 * same number. A tab change moves the pager and a page swipe moves the tab. If the hosting
 * activity implements IWallConstractor, it is told to hide its action button on the gallery tab.
 * Search events from EventBus hide or show the tab strip, and the tab label kept in tag is saved
 * and restored with the instance state.
 */
package com.pelrelix.shok.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelrelix.shok.IWallConstractor;
import com.pelrelix.shok.R;
import com.pelrelix.shok.adapter.TabPagerAdapter;
import com.pelrelix.shok.event.ShowSearch;
import com.pelrelix.shok.event.StopSearch;
import com.pelrelix.utility.Version;
import com.pelrelix.widget.ExViewPager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	/**
	 * String resource ids for the tab labels. Each label's text also serves as its tab's tag, and
	 * this order must match buildFragments.
	 */
	private final int[] tabs = new int[] {
			R.string.wall,
			R.string.gallery };

	private TabHost tabHost;
	protected ExViewPager pager;
	protected TabPagerAdapter adapter;
	/**
	 * Tab label restored from saved state; initDefaultTab selects the tab whose label equals it.
	 */
	protected String tag;
	protected String currentTab;
	private static final String TAB_KEY = "tab";
	private IWallConstractor wallConstractor;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The callback is optional: when the activity does not implement the interface,
		// onTabChanged skips the action-button update.
		if (getActivity() instanceof IWallConstractor) {
			wallConstractor = (IWallConstractor) getActivity();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		wallConstractor = null;
	}

	@Override
	int layoutId() {
		return R.layout.fragment_main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			tag = savedInstanceState.getString(TAB_KEY);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(TAB_KEY, tag);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment is registered only between onResume and onPause, so search events that
		// arrive while it is in the background leave the tab strip unchanged.
		EventBus.getDefault().register(this);
	}

	public void onEvent(StopSearch event) {
		aq.id(android.R.id.tabs).visibility(View.VISIBLE);
	}

	public void onEvent(ShowSearch event) {
		aq.id(android.R.id.tabs).visibility(View.GONE);
	}

	@SuppressLint("NewApi")
	@Override
	protected void init(View rootView) {
		tabHost = (TabHost) aq.id(android.R.id.tabhost).getView();
		// setup() is required before tabs can be added to a TabHost that was found by id.
		tabHost.setup();
		initDefaultTab();
		tabHost.setOnTabChangedListener(this);

		pager = (ExViewPager) aq.id(R.id.viewpager).getView();
		adapter = new TabPagerAdapter(getFragmentManager(), buildFragments());

		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		// From Honeycomb on, dividers are switched off directly; older versions get a transparent
		// drawable as the divider instead.
		if (Version.SUPPORTS_HONEYCOMB) {
			tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
		}
		else {
			tabHost.getTabWidget().setDividerDrawable(R.drawable.transparent_mask);
		}
	}

	protected int[] getTabs() {
		return tabs;
	}

	private void initDefaultTab() {
		final int[] tabs = getTabs();
		for (int i = 0; i < tabs.length; i++) {
			addTab(getString(tabs[i]));
			if (getString(tabs[i]).equals(tag)) {
				onTabChanged(getString(tabs[i]));
			}
		}
	}

	protected List<Fragment> buildFragments() {
		final List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new WallListFragment());
		fragments.add(new FameFragment());
		return fragments;
	}

	protected void addTab(String tag) {
		View tabview = createTabView(tabHost.getContext(), tag);
		// Tab content is an empty placeholder view because the pager, not the TabHost, shows the
		// pages.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabFactory(getActivity()));
		tabSpec.setContent(new TabFactory(getActivity()));
		tabHost.addTab(tabSpec);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab strip in step with a swipe; the positions line up because tabs and
		// fragments share one order.
		tabHost.setCurrentTab(position);
	}

	protected void changeToPage(int page) {
		if (page >= 0 && page <= tabs.length) {
			pager.setCurrentItem(page, false);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		currentTab = tabId;
		int pos = tabHost.getCurrentTab();
		pager.setCurrentItem(pos);

		if (wallConstractor != null) {
			// Compares tags by label text, since addTab uses the label as the tab tag.
			if (getString(R.string.gallery).equals(tabHost.getCurrentTabTag())) {
				wallConstractor.showHideActionButton(false);
			}
			else {
				wallConstractor.showHideActionButton(true);
			}
		}
	}

	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.layout_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tvTabTitle);
		tv.setText(text);
		return view;
	}

	/**
	 * Supplies zero-sized blank views as tab content. It returns null when built with a null
	 * context, as happens if getActivity() was null when the tab was added.
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = null;
			if (mContext == null) {
				return v;
			}
			v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

}
