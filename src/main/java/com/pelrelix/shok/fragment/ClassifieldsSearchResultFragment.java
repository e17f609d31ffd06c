/*
 * Shows classifieds search results in a pull-to-refresh list. init either subscribes to location
 * updates and fetches on each one, or fetches once; each result goes through loadData, which
 * inserts ads and builds a new adapter. While resumed, the fragment listens on EventBus:
 * ClassifiedSearchData saves the current list and runs a new search, StopSearch puts the saved
 * list back, and AddNewClassifield inserts at the top. Nothing is cached on GlobalApplication, and
 * a confirmed delete removes the row from the adapter instead of refetching.
 */
package com.pelrelix.shok.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelrelix.shok.GlobalApplication;
import com.pelrelix.shok.R;
import com.pelrelix.shok.adapter.ClassifieldsAdapter;
import com.pelrelix.shok.adapter.IClassifieldListener;
import com.pelrelix.shok.domain.Ad;
import com.pelrelix.shok.domain.Classifields;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.event.AddNewClassifield;
import com.pelrelix.shok.event.ClassifiedSearchData;
import com.pelrelix.shok.event.StopSearch;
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

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;

public class ClassifieldsSearchResultFragment extends BaseFragment implements OnRefreshListener<ListView>, IClassifieldListener, IRefreshable {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String FROM_ME = "from_me";
    private static final String SEARCH_TERM_KEY = "searchTerm";
    private static final String USER_ID_KEY = "userId";
    private static final String TYPE_KEY = "classifield_type";

    private PullToRefreshListView lvClassifields;
    private ClassifieldsAdapter adapter;
    private String searchTerm;
    /**
     * Set only in onRefresh, when isGetLocation is on and a location is known. Location-driven
     * fetches in init pass coordinates directly, so reloadData and search events may send null.
     */
    private String lat;
    private String lng;
    private String userId;
    private Location locationInfo;
    /**
     * Read from TYPE_KEY. When true, results follow location updates, filtered by the search term.
     */
    private boolean isGetLocation;
    /**
     * The list shown before the first search of a session; null while no search is active.
     */
    private ClassifieldsList prevData;
    /**
     * Turns off ad insertion and picks the own-list empty image.
     */
    private boolean fromMe;
    private Disposable locationDisposable;

    @Override
    int layoutId() {
        return R.layout.fragment_classifields_list;
    }

    public static ClassifieldsSearchResultFragment newInstance(boolean isGetLocation, String searchTerm, String userId, boolean isFromMe) {
        ClassifieldsSearchResultFragment fragment = new ClassifieldsSearchResultFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(TYPE_KEY, isGetLocation);
        bundle.putString(SEARCH_TERM_KEY, searchTerm);
        bundle.putString(USER_ID_KEY, userId);
        bundle.putBoolean(FROM_ME, isFromMe);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the flags read false and the strings null.
        isGetLocation = getArguments() != null && getArguments().getBoolean(TYPE_KEY, false);
        searchTerm = getArguments() != null ? getArguments().getString(SEARCH_TERM_KEY) : null;
        userId = getArguments() != null ? getArguments().getString(USER_ID_KEY) : null;
        fromMe = getArguments() != null && getArguments().getBoolean(FROM_ME);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void init(View rootView) {
        // The fragment instance is kept across configuration changes, so fields such as prevData
        // and searchTerm survive them.
        setRetainInstance(true);
        // Stays visible until a loadData call with isRefresh false hides it.
        aq.id(R.id.progressLoading).visible();
        // The cached location lets onRefresh use coordinates before any new fix arrives.
        locationInfo = GlobalApplication.getInstance().getLocationInfo();
        if (isGetLocation) {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(70000);
            ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(getContext());

            locationDisposable = locationProvider.getUpdatedLocation(request)
                    .subscribe(new Consumer<Location>() {
                        @Override
                        public void accept(Location location) throws Exception {
                            locationInfo = location;
                            GlobalApplication.getInstance().setLocationInfo(location);
                            // Unlike the list fragment, every location update triggers a new fetch
                            // with the current search term.
                            if (isGetLocation && locationInfo != null) {
                                fetchClassifields(searchTerm,
                                        String.valueOf(locationInfo.getLatitude()),
                                        String.valueOf(locationInfo.getLongitude()),
                                        userId);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable error) throws Exception {
                            // No location: the list stays as it is.
                        }
                    });
        } else {
            // lat and lng are still null here, so this request has no coordinates.
            fetchClassifields(searchTerm, lat, lng, userId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first means register is never called while this subscriber is still
        // registered.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(ClassifiedSearchData event) {
        // Saves the list shown before the first search so StopSearch can put it back; later
        // searches keep it. This assumes the adapter's data source is a ClassifieldsList.
        if (prevData == null && adapter != null)
            prevData = (ClassifieldsList) adapter.getDatasource();
        // The new term is kept so that refresh and reloadData repeat this search.
        searchTerm = event.getSearchTerm();
        fetchClassifields(searchTerm, lat, lng, userId);
    }

    public void onEvent(StopSearch event) {
        // Clearing the term makes later reloads fetch unfiltered results.
        searchTerm = null;
        // The saved list still holds its ads; they are taken out so loadData puts them in once.
        if (prevData != null) {
            for (Iterator<Classifields> it = prevData.iterator(); it.hasNext(); ) {
                if (it.next().isAd())
                    it.remove();
            }
        }
        // If no search saved a list, prevData is null and loadData returns without changes.
        loadData(prevData, false);
        // Cleared so the next search saves the list shown at that time.
        prevData = null;
    }

    public void onEvent(AddNewClassifield event) {
        if (adapter != null) {
            // Does nothing before the first load has created an adapter.
            adapter.getDatasource().add(0, event.getItem());
            adapter.notifyDataSetChanged();
        }
    }

    public void addNewLocalClassifield(Classifields item) {
        // The same top insertion as the AddNewClassifield handler, for direct callers.
        adapter.getDatasource().add(0, item);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void reloadData() {
        // Repeats the current search with the stored coordinates.
        fetchClassifields(searchTerm, lat, lng, userId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (locationDisposable != null)
            locationDisposable.dispose();
    }

    private void fetchClassifields(String searchTerm, String lat, String lng, String userId) {
        // Results are shown with isRefresh false, so the list setup in loadData runs again each
        // time.
        constractor.getSpiceManager().execute(
                new GetClassifieds(searchTerm, lat, lng, userId, null),
                new SimpleSpiceListener<ClassifieldsList>() {

                    @Override
                    public void onRequestSuccess(ClassifieldsList result) {
                        loadData(result, false);
                    }
                });
    }

    /**
     * The queue is local, so each load starts again from the first ad. With 11 listings: j=4
     * inserts at 5 (size 12), j=10 inserts at 11 (size 13), and j=16 stops, giving ads at 5 and
     * 11.
     */
    private void addAds(ClassifieldsList data) {
        if (fromMe || data.size() == 0 ||
                GlobalApplication.getInstance().getAds() == null ||
                GlobalApplication.getInstance().getAds().size() <= 0)
            return;

        Queue<Ad> adsQueue = new LinkedList<Ad>();
        adsQueue.addAll(GlobalApplication.getInstance().getAds());

        for (int j = 4; j < data.size(); j += 6) {
            if (adsQueue.isEmpty()) {
                adsQueue.addAll(GlobalApplication.getInstance().getAds());
            }

            Classifields adItem = new Classifields();
            adItem.setAd(adsQueue.poll());
            data.add(j + 1, adItem);
        }
    }

    private void loadData(final ClassifieldsList data, boolean isRefresh) {
        // Results that arrive after the activity is gone or finishing are dropped, as is a null
        // list.
        if (data != null && getActivity() != null && !getActivity().isFinishing()) {
            // The first load looks up the list, hides the spinner and attaches the refresh
            // listener. A refresh can only start after that, so the refresh path always finds
            // lvClassifields set.
            if (!isRefresh) {
                lvClassifields = (PullToRefreshListView) aq.id(R.id.lvClassifields).getView();
                aq.id(R.id.progressLoading).invisible();
                lvClassifields.setOnRefreshListener(this);
                lvClassifields.setMode(Mode.PULL_FROM_START);

            }
            // Ads are added on every load, including a restore, which is why StopSearch strips
            // them first.
            addAds(data);
            adapter = new ClassifieldsAdapter(getActivity(), data, this);
            ListView actualListView = lvClassifields.getRefreshableView();
            actualListView.setAdapter(adapter);

            if (data.size() == 0) {
                aq.id(R.id.imgEmptyClassifield).visible();
                if (fromMe) {
                    aq.id(R.id.imgEmptyClassifield).image(R.drawable.classifield_show);
                } else {
                    aq.id(R.id.imgEmptyClassifield).image(R.drawable.nothing_was_found);
                }
            } else {
                aq.id(R.id.imgEmptyClassifield).invisible();
            }
        }
    }

    @Override
    public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
        if (isGetLocation && locationInfo != null) {
            lat = String.valueOf(locationInfo.getLatitude());
            lng = String.valueOf(locationInfo.getLongitude());
        }

        constractor.getSpiceManager().execute(
                new GetClassifieds(searchTerm, lat, lng, userId, null),
                new SimpleSpiceListener<ClassifieldsList>() {
                    @Override
                    public void onRequestSuccess(ClassifieldsList result) {
                        refreshView.onRefreshComplete();
                        loadData(result, true);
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
                getString(R.string.ok), getString(R.string.cancel), false,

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
        // ads included.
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
                            // On success, the deleted row is taken out of the current adapter
                            // without a refetch.
                            adapter.remove(item);
                            adapter.notifyDataSetChanged();
                        }
                    });
        }
    }

}
