/*
 * Shows a pull-to-refresh list of classifieds for one of three sources (closest, all, me), loaded
 * through the spice manager's GetClassifieds request. init picks the starting path by source:
 * closest and all reuse a list cached on GlobalApplication when there is one, and otherwise fetch;
 * closest first needs a location, taken from the cache or from a reactive location subscription.
 * Each successful fetch or refresh goes through updateGlobalSource and then loadData, which merges
 * rows from the local database, inserts ads and builds a new adapter. Between onResume and
 * onPause, EventBus events add an item or trigger a reload, and a confirmed delete posts
 * ReloadClassifield.
 */
package com.pelrelix.shok.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.pelrelix.shok.GlobalApplication;
import com.pelrelix.shok.PreviewWallPostActivity;
import com.pelrelix.shok.R;
import com.pelrelix.shok.adapter.ClassifieldsAdapter;
import com.pelrelix.shok.adapter.IClassifieldListener;
import com.pelrelix.shok.domain.Ad;
import com.pelrelix.shok.domain.Classifields;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.event.AddNewClassifield;
import com.pelrelix.shok.event.ReloadClassifield;
import com.pelrelix.shok.parsedata.ClassifieldsList;
import com.pelrelix.shok.request.GetClassifieds;
import com.pelrelix.shok.request.RemoveClassified;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.utility.Utilities;
import com.google.android.gms.location.LocationRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.octo.android.robospice.persistence.exception.SpiceException;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;

public class ClassifieldsListFragment extends BaseFragment implements
		OnRefreshListener<ListView>, IClassifieldListener, IRefreshable, OnItemClickListener {

	/**
	 * Argument keys written by newInstance and read back in onCreate.
	 */
	private static final String USER_ID_KEY = "userId";
	private static final String SEARCH_TERM_KEY = "searchTerm";
	private static final String FROM_SOURCE = "from_source";

	/**
	 * Values for source; any other value, such as the 0 read when there are no arguments, makes
	 * init do nothing.
	 */
	public static final int CLOSEST = 1;
	public static final int ALL = 2;
	public static final int ME = 3;

	private PullToRefreshListView lvClassifields;
	private String searchTerm;
	/**
	 * Set only by reloadData and onRefresh, and only for CLOSEST, so ALL and ME requests pass null
	 * coordinates.
	 */
	private String lat;
	private String lng;
	private String userId;
	private Location locationInfo;
	private ClassifieldsAdapter adapter;
	/**
	 * Kept as a field, so ad rotation continues across loads: each load starts with the ad after
	 * the last one used, and the queue is refilled from the global list once it runs out.
	 */
	private Queue<Ad> adsQueue = new LinkedList<Ad>();
	/**
	 * Set by the first location fix and never reset, so at most one fetch per fragment comes from
	 * the location subscription.
	 */
	private boolean hasLocation;
	private int source;
	private Disposable locationDisposable;

	@Override
	int layoutId() {
		return R.layout.fragment_classifields_list;
	}

	public static ClassifieldsListFragment newInstance(String searchTerm,
			String userId, int source) {
		ClassifieldsListFragment fragment = new ClassifieldsListFragment();
		Bundle bundle = new Bundle();
		bundle.putString(SEARCH_TERM_KEY, searchTerm);
		bundle.putString(USER_ID_KEY, userId);
		bundle.putInt(FROM_SOURCE, source);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, the search term and user id stay null and source is 0, which matches
		// no case in init.
		searchTerm = getArguments() != null ? getArguments().getString(
				SEARCH_TERM_KEY) : null;
		userId = getArguments() != null ? getArguments()
				.getString(USER_ID_KEY) : null;
		source = getArguments() != null ? getArguments().getInt(FROM_SOURCE)
				: 0;
	}

	@SuppressLint("MissingPermission")
	@Override
	protected void init(View rootView) {
		lvClassifields = (PullToRefreshListView) aq.id(R.id.lvClassifields)
				.getView();
		lvClassifields.setOnRefreshListener( this );
		lvClassifields.setMode( Mode.PULL_FROM_START );
		lvClassifields.setOnItemClickListener( this );

		switch (source) {
		case CLOSEST:
			// If GPS is off, this opens the settings screen, but loading below still goes ahead.
			checkForLocationSetting();
			// The cached object is the same list that loadData already filled with ads when it was
			// first fetched, so it is shown with shouldAddAds false to avoid adding ads twice.
			if (GlobalApplication.getInstance().getClassifieldClosestData() != null) {
				loadData(GlobalApplication.getInstance().getClassifieldClosestData(),false);
			} else {
				if (GlobalApplication.getInstance().getLocationInfo() != null) {
					locationInfo = GlobalApplication.getInstance().getLocationInfo();
					// The closest fetch passes an empty search term rather than searchTerm.
					fetchClassifields("", String.valueOf(locationInfo.getLatitude()),
							String.valueOf(locationInfo.getLongitude()), userId);
				} else {
					// Asks for high-accuracy updates every 70000 ms (70 s).
					LocationRequest request = LocationRequest.create()
							   .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
							   .setInterval(70000);
					ReactiveLocationProvider locationProvider = new ReactiveLocationProvider( getContext());
					locationDisposable = locationProvider.getUpdatedLocation( request ).subscribe(new Consumer<Location>() {
						@Override
						public void accept( Location location ) throws Exception {
							locationInfo = location;
							GlobalApplication.getInstance().setLocationInfo(location);
							// Only the first fix fetches; later fixes just update locationInfo and
							// the global location, which reloadData and onRefresh read.
							if(source == CLOSEST && locationInfo != null && !hasLocation){
								hasLocation = true;
								fetchClassifields( "",
										String.valueOf( locationInfo.getLatitude() ),
										String.valueOf( locationInfo.getLongitude() ), userId );
							}
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept( Throwable error ) throws Exception {
							// No location: the list stays as it is.
						}
					});
				}
				// The spinner is shown in both uncached branches and hidden by loadData once a
				// result arrives.
				aq.id( R.id.progressLoading ).visible();
			}
			break;
		case ALL:
			if (GlobalApplication.getInstance().getClassifieldAllData() != null) {
				loadData(GlobalApplication.getInstance().getClassifieldAllData(),false);
			} else {
				aq.id(R.id.progressLoading).visible();

				// lat and lng are still null here, so the ALL request carries no coordinates.
				fetchClassifields(searchTerm, lat, lng, userId);
			}
			break;
		// ME results are never cached (see updateGlobalSource), so this case always fetches.
		case ME:
			aq.id(R.id.progressLoading).visible();

			fetchClassifields(searchTerm, lat, lng, userId);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unregistering first means register is never called while this subscriber is still
		// registered.
		if( EventBus.getDefault().isRegistered( this ) )
			EventBus.getDefault().unregister( this );
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the location updates started in init, so the callback no longer runs after the
		// view is gone.
		if( locationDisposable != null )
			locationDisposable.dispose();
	}

	/**
	 * Puts the new item at the top without refetching; this does nothing before the first load has
	 * created an adapter.
	 */
	public void onEvent(AddNewClassifield event) {
		if (adapter != null) {
			adapter.getDatasource().add(0, event.getItem());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The same top insertion as the AddNewClassifield handler, for callers outside the event bus.
	 */
	public void addNewLocalClassifield(Classifields item){
		if (adapter != null) {
			adapter.getDatasource().add(0, item);
			adapter.notifyDataSetChanged();
		}
	}

	public void onEvent(ReloadClassifield event) {
		reloadData();
	}

	@Override
	public void reloadData() {
		// CLOSEST reloads from the current location, as onRefresh does.
		if (source == CLOSEST && locationInfo != null) {
			// Copies the latest fix into the fields so that later refreshes also use it.
			lat = String.valueOf(locationInfo.getLatitude());
			lng = String.valueOf(locationInfo.getLongitude());
		}
		// For ALL and ME, lat and lng may still be null.
		fetchClassifields(searchTerm, lat, lng, userId);
	}

	private void fetchClassifields(String searchTerm, String lat, String lng,
			String userId) {

		// Only success is handled here: the result is cached by source and shown with ads.
		constractor.getSpiceManager().execute(
				new GetClassifieds(searchTerm, lat, lng, userId, null),
				new SimpleSpiceListener<ClassifieldsList>() {

					@Override
					public void onRequestSuccess(ClassifieldsList result) {
						updateGlobalSource(result);
						loadData(result,true);
					}
				});
	}

	/**
	 * ME results are not stored, so a new ME fragment always goes to the network.
	 */
	private void updateGlobalSource(ClassifieldsList result){
		switch (source) {
		case CLOSEST:
			GlobalApplication.getInstance().setClassifieldClosestData(result);
			break;
		case ALL:
			GlobalApplication.getInstance().setClassifieldAllData(result);
			break;
		case ME:
			break;
		default:
			break;
		}
	}

	/**
	 * Inserts an ad after every five listings. The step of 6 covers five listings plus the ad just
	 * added, and the bound is checked against the growing size. With 12 listings: j=4 inserts at 5
	 * (size 13), j=10 inserts at 11 (size 14), and j=16 stops. With exactly 5 listings, the ad is
	 * appended at index 5.
	 */
	private void addAds(ClassifieldsList data){

		// No ads for ME, for empty lists, or when the global ad list is missing or empty.
		if (source == ME ||
				data.size() == 0 ||
				GlobalApplication.getInstance().getAds() == null ||
				GlobalApplication.getInstance().getAds().size() <= 0)
			return;

		for (int j = 4;j < data.size(); j += 6) {
			if (adsQueue.isEmpty()) {
				adsQueue.addAll(GlobalApplication.getInstance().getAds());
			}

			Classifields adItem = new Classifields();
			adItem.setAd(adsQueue.poll());
			data.add(j+1, adItem);
		}
	}

	private void addUploadingItem(ClassifieldsList data){

		try {
			// Database rows not already in the list go to the front, each at index 0, so they end
			// up in reverse query order. Duplicate detection relies on Classifields equality. On
			// SQLException, the list is left unchanged.
			List<Classifields> items = constractor.getDatabaseHelper().getClassifieldsDao().queryForAll();
			if(items != null && items.size() > 0) {
				for (Classifields classifields : items) {
					if(!data.contains(classifields)) data.add(0, classifields);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploading rows are added before ads so that ad positions count them. Each call replaces
	 * adapter, which delete and item clicks then index into.
	 */
	private void loadData(final ClassifieldsList data, boolean shouldAddAds) {
		addUploadingItem(data);
		if (shouldAddAds) addAds(data);

		aq.id( R.id.progressLoading ).invisible();
		adapter = new ClassifieldsAdapter(getActivity(), data, this);
		ListView actualListView = lvClassifields.getRefreshableView();
		actualListView.setAdapter(adapter);

		// The Empty View
		if (data.size() == 0) {
			aq.id( R.id.imgEmptyClassifield ).visible();
			// The empty image differs for the user's own list and for other sources.
			if (source == ME) {
				aq.id( R.id.imgEmptyClassifield ).image(R.drawable.classifield_show);
			} else {
				aq.id( R.id.imgEmptyClassifield ).image(R.drawable.nothing_was_found);
			}
		} else {
			aq.id( R.id.imgEmptyClassifield ).invisible();
		}
	}

	/**
	 * Unlike fetchClassifields, this also handles failure, so the refresh indicator stops either
	 * way. Only CLOSEST updates its coordinates from the latest fix.
	 */
	@Override
	public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
		if (source == CLOSEST && locationInfo != null) {
			lat = String.valueOf(locationInfo.getLatitude());
			lng = String.valueOf(locationInfo.getLongitude());
		}

		constractor.getSpiceManager().execute(
				new GetClassifieds(searchTerm, lat, lng, userId, null),
				new SimpleSpiceListener<ClassifieldsList>() {
					@Override
					public void onRequestSuccess(ClassifieldsList result) {
						// Ends the pull animation before the list is rebuilt.
						refreshView.onRefreshComplete();
						updateGlobalSource(result);
						loadData(result,true);
					}

					@Override
					public void onRequestFailure(SpiceException ex) {
						super.onRequestFailure(ex);
						refreshView.onRefreshComplete();
					}
				});
	}

	@Override
	public void onDeleteClassifield(final int position, View view) {

		// The delete runs only from the OK button; cancel just closes the dialog.
		Utilities.showDialog(getActivity(), null,
				getString(R.string.msg_confirm_del), null,
				getString(R.string.ok),getString(R.string.cancel), false,

				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteClassifield(position);
					}
				},

				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	private void deleteClassifield(final int position) {
		// Nothing happens without a stored login user. The position indexes the adapter's list,
		// which includes inserted ads.
		UserInfo user = PreferenceHelper.getObject(getActivity(),
				"user_login", UserInfo.class);

		if (user != null) {
			final Classifields item = adapter
					.getItem(position);

			constractor.getSpiceManager().execute(
					new RemoveClassified(item.getUid(), user.getToken()),
					new SimpleSpiceListener<Boolean>() {

						@Override
						public void onRequestSuccess(Boolean result) {
							// After a delete, the whole list is refetched through the same
							// ReloadClassifield event this fragment handles while resumed.
							EventBus.getDefault()
									.post(new ReloadClassifield());

						}
					});
		}
	}

	private void checkForLocationSetting() {

		final LocationManager manager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);

		// Only the GPS provider is checked; if it is off, a toast is shown and the location
		// settings screen is opened.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Utilities.showToast(getActivity(),
					R.string.msg_turn_on_gps);
			Intent myIntent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			goToActivity(myIntent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (adapter == null) return;

		// The pull-to-refresh list adds header views, so click positions are shifted by their
		// count before indexing the adapter.
		final int headerCount = lvClassifields.getRefreshableView()
				.getHeaderViewsCount();

		Classifields classifiled = adapter.getItem(position
				- headerCount);

		// Rows still uploading cannot be opened; other rows open a preview of their photo URL.
		if( !classifiled.isUploading() ){
			Intent intent = new Intent(getActivity(),
					PreviewWallPostActivity.class);
			intent.putExtra("image_path", classifiled.getPhotoUrl());
			intent.putExtra("title", getString(R.string.classifiled_title));
			goToActivity(intent);
		}
	}

}
