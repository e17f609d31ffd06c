/*
 * Classifieds screen with two tabbed pages, closest and all, each a ClassifieldsListFragment, plus
 * a search-result fragment placed in its own container. It listens on the default EventBus only
 * between onResume and onPause. ShowSearch and StopSearch swap the tabs for the search container,
 * ShowPostComment opens the upload screen for a result, and UploadClassifieldsCompleted reloads
 * every list page. A new item returned from the upload screen updates the saved login user's
 * contact fields, is broadcast as AddNewClassifield, and is added locally to every list page.
 */
package com.pelrelix.shok.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelrelix.shok.R;
import com.pelrelix.shok.UploadClassifieldsActivity;
import com.pelrelix.shok.domain.Classifields;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.event.AddNewClassifield;
import com.pelrelix.shok.event.ShowPostComment;
import com.pelrelix.shok.event.ShowSearch;
import com.pelrelix.shok.event.StopSearch;
import com.pelrelix.shok.event.UploadClassifieldsCompleted;
import com.pelrelix.shok.util.PreferenceHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Sub fragment that show Classifields
 */
public class ClassifieldsFragment extends HomeFragment {
	private static final int ADD_CLASSIFIELDS_REQUESt = 2323;
	/**
	 * The order matches buildFragments below: closest first, then all.
	 */
	private final int[] tabs = new int[] { R.string.closest, R.string.all };

	@Override
	int layoutId() {
		return R.layout.fragment_classifields;
	}

	@Override
	protected int[] getTabs() {
		return tabs;
	}
	
	@Override
	protected List<Fragment> buildFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();

		// Both pages pass null for the first two arguments and differ only in the third, 1 or 2.
		fragments.add(ClassifieldsListFragment.newInstance(null, null, 1));
		fragments.add(ClassifieldsListFragment.newInstance(null, null, 2));

		return fragments;
	}
	
	@Override
	protected void init(View rootView) {
		super.init(rootView);
		// Uses getFragmentManager rather than the child manager to place the search fragment in
		// flClassifieldSearch. After that, ShowSearch and StopSearch only toggle the container's
		// visibility.
		getFragmentManager().beginTransaction().replace(R.id.flClassifieldSearch, ClassifieldsSearchResultFragment.newInstance(false, null, null, false)).commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Unregistering first ensures this subscriber is never registered twice, which EventBus
		// rejects with an exception.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, so events posted while this fragment is paused are not received
		// here.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * In this EventBus version, onEvent handlers run on the posting thread, so these view changes
	 * require ShowSearch to be posted from the main thread.
	 */
	@Override
	public void onEvent(ShowSearch event) {
		aq.id(android.R.id.tabs).visibility(View.GONE);
		aq.id(android.R.id.tabhost).visibility(View.GONE);
		aq.id(R.id.flClassifieldSearch).visibility(View.VISIBLE);
	}
	
	@Override
	public void onEvent(StopSearch event) {
		aq.id(android.R.id.tabs).visibility(View.VISIBLE);
		aq.id(android.R.id.tabhost).visibility(View.VISIBLE);
		// INVISIBLE rather than GONE, so the search container keeps its layout space while the
		// tabs return.
		aq.id(R.id.flClassifieldSearch).visibility(View.INVISIBLE);
	}

	public void onEvent(ShowPostComment event) {
		// The upload screen's result comes back in onActivityResult under
		// ADD_CLASSIFIELDS_REQUESt.
		goToActivityForResult(UploadClassifieldsActivity.class, ADD_CLASSIFIELDS_REQUESt);
	}

	/**
	 * onEventMainThread delivers on the UI thread whatever thread posted the event, so reloadData
	 * runs there.
	 */
	public void onEventMainThread(UploadClassifieldsCompleted event) {
		// refresh all list view
		if (adapter != null && pager != null) {
			// Pages that are not list fragments are skipped by the instanceof check. Nothing
			// happens while HomeFragment has not yet set adapter or pager.
			for (int i = 0; i < adapter.getCount(); i++) {
				Fragment fragment = adapter.getItem(i);
				if (fragment instanceof ClassifieldsListFragment) {
					((ClassifieldsListFragment) fragment).reloadData();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All four conditions must hold. Any other result, including a cancelled upload or one
		// without new_item, is passed to the superclass.
		if (requestCode == ADD_CLASSIFIELDS_REQUESt && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("new_item")) {
			Classifields item = (Classifields) data.getSerializableExtra("new_item");

			// Copies the new item's location, email and phone into the saved login user and stores
			// it back under the same key. If no user is saved, nothing is written.
			UserInfo user = PreferenceHelper.getObject(getActivity(), "user_login", UserInfo.class);
			if (user != null) {
				user.setLocation(item.getLocation());
				user.setEmail(item.getEmail());
				user.setPhone(item.getPhone());
				PreferenceHelper.storeObject(getActivity(), "user_login", user);
			}

			// Other subscribers learn of the item through the bus, while this screen's own pages
			// are updated directly below.
			EventBus.getDefault().post(new AddNewClassifield(item));

			// refresh all list view
			if (adapter != null && pager != null) {
				for (int i = 0; i < adapter.getCount(); i++) {
					Fragment fragment = adapter.getItem(i);
					if (fragment instanceof ClassifieldsListFragment) {
						((ClassifieldsListFragment) fragment).addNewLocalClassifield(item);
					}
				}
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
