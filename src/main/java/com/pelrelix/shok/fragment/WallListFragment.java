/*
 * Shows a pull-to-refresh list of wall posts fetched with GetWall through the host's spice
 * manager, and lets the user open, like, delete, share and post entries. The first page is cached
 * in GlobalApplication unless the fragment was built for the me screen. loadData and refreshWall
 * each put pending local posts from the wall table on top, may add ad rows, and bind a fresh
 * WallAdapter. Scrolling to the bottom pages older posts from currentTimeStamp, with isLoading
 * allowing one page request at a time. EventBus events received between onResume and onPause drive
 * search, reload, upload completion and the comment box.
 */
package com.pelrelix.shok.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import com.pelrelix.shok.CameraRollActivity;
import com.pelrelix.shok.GlobalApplication;
import com.pelrelix.shok.IWallConstractor;
import com.pelrelix.shok.MeActivity;
import com.pelrelix.shok.R;
import com.pelrelix.shok.UploadService;
import com.pelrelix.shok.WallDetailActivity;
import com.pelrelix.shok.adapter.IWallEventListener;
import com.pelrelix.shok.adapter.UserAdapter;
import com.pelrelix.shok.adapter.WallAdapter;
import com.pelrelix.shok.domain.Ad;
import com.pelrelix.shok.domain.BaseDomain;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.domain.Wall;
import com.pelrelix.shok.event.ReloadWall;
import com.pelrelix.shok.event.SearchData;
import com.pelrelix.shok.event.ShowPostComment;
import com.pelrelix.shok.event.StopSearch;
import com.pelrelix.shok.event.UploadWallCompleted;
import com.pelrelix.shok.parsedata.LikeResult;
import com.pelrelix.shok.parsedata.UserListResult;
import com.pelrelix.shok.parsedata.WallList;
import com.pelrelix.shok.request.DeleteWall;
import com.pelrelix.shok.request.GetUsers;
import com.pelrelix.shok.request.GetWall;
import com.pelrelix.shok.request.LikeComment;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.shok.request.UnlikeComment;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.utility.Utilities;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;

/**
 * Acts as the adapter's row-event listener, the list's click, refresh and scroll listener, and a
 * reloadable screen for its host.
 */
public class WallListFragment extends BaseFragment implements
		OnRefreshListener<ListView>, OnItemClickListener,
		IWallEventListener, OnClickListener, OnScrollListener, IRefreshable {

	/**
	 * Request code for WallDetailActivity; its result only redraws the current rows and does not
	 * refetch.
	 */
	private static final int VIEW_POST_DETAIL_REQUEST = 3232;
	private static final String TIME_STAMP = "time_stamp";
	private static final String SEARCH_TERM = "search_term";
	private static final String PARENT_ID = "parentId";
	private static final String USER_ID = "user_id";
	private static final String FROM_ME_SCREEN = "from_me";
	private static final String TOKEN = "token";
	/**
	 * Request code for the CameraRollActivity picker, whose result carries the chosen file under
	 * "image_path".
	 */
	private static final int VIEW_GALLERY_REQUEST = 343;
	private PullToRefreshListView lvWall;
	private WallAdapter adapter;
	/**
	 * Paging cursor holding the creation time of the last loaded post; null stops loadmore from
	 * asking for more pages.
	 */
	private String currentTimeStamp;
	/**
	 * Set while a next-page request is running so repeated onScroll calls don't start another one.
	 */
	private boolean isLoading = false;
	private String parentId;
	/**
	 * Fixed time stamp from the arguments, used for first-page and refresh requests, unlike
	 * currentTimeStamp which moves as pages load.
	 */
	private String timeStamp;
	private String searchTerm;
	private String userId;
	private boolean fromMeScreen;
	/**
	 * The list shown before a search started, restored when StopSearch arrives.
	 */
	private WallList prevData;
	/**
	 * Image picked for the next post; postComment attaches it to the new item and then clears it.
	 */
	private String galleryImagePath;

	// Announce area
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * True while publish permissions are being requested, so tokenUpdated knows to retry
	 * handleAnnounce.
	 */
	private boolean pendingAnnounce = false;
	private String shareMessage;
	private String shareImagePath;

	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_stream, publish_actions");
	private String token;
	/**
	 * Host activity when it implements IWallConstractor, otherwise null; it is also cleared on
	 * detach, and code that needs it checks for null.
	 */
	private IWallConstractor wallConstractor;
	// being tagged
	private MultiAutoCompleteTextView inputEditText;
	/**
	 * Users picked from the suggestion list since the last post; postComment turns their mentions
	 * into links and then empties the list.
	 */
	private List<UserInfo> taggedUsers = new ArrayList<UserInfo>();
	/**
	 * Rotating queue of ads, refilled from the global ad list whenever empty, so ads keep cycling
	 * in order across pages and reloads.
	 */
	private Queue<Ad> adsQueue = new LinkedList<Ad>();

	/**
	 * Empty strings are never stored, so onCreate reads them back as null; for example a
	 * searchTerm of "" becomes a null search.
	 */
	public static WallListFragment newInstance(String parentId,
			String searchTerm, String userId, String timeStamp, String token,
			boolean fromMeScreen) {
		WallListFragment fragment = new WallListFragment();
		Bundle data = new Bundle();
		if (!TextUtils.isEmpty(parentId)) {
			data.putString(PARENT_ID, parentId);
		}
		if (!TextUtils.isEmpty(searchTerm)) {
			data.putString(SEARCH_TERM, searchTerm);
		}
		if (!TextUtils.isEmpty(userId)) {
			data.putString(USER_ID, userId);
		}
		if (!TextUtils.isEmpty(timeStamp)) {
			data.putString(TIME_STAMP, timeStamp);
		}
		if (!TextUtils.isEmpty(token)) {
			data.putString(TOKEN, token);
		}
		data.putBoolean(FROM_ME_SCREEN, fromMeScreen);
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getActivity() instanceof IWallConstractor) {
			wallConstractor = (IWallConstractor) getActivity();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		wallConstractor = null;
	}

	/**
	 * EventBus refuses to register the same subscriber twice, so any earlier registration is
	 * dropped first; registerSticky then delivers the latest sticky events at once, so a
	 * ReloadWall posted while paused is handled now.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		EventBus.getDefault().registerSticky(this);
		EventBus.getDefault().getStickyEvent(ReloadWall.class);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here means no events reach the fragment while it is not resumed, apart
		// from sticky ones replayed on the next resume.
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(SearchData event) {
		// Each SearchData replaces the backup with whatever is shown, so after two searches in a
		// row the backup holds the first search's results.
		prevData = adapter != null ? (WallList) adapter.getDatasource() : null; // backup data
		searchTerm = event.getSearchTerm();
		fetchData();
	}

	public void onEvent(StopSearch event) {
		searchTerm = null;
		// The current list is shown straight away, then reloadData refetches with searchTerm now
		// null; loadData ignores a null backup.
		if (prevData == null && adapter != null) {
			prevData = (WallList) adapter.getDatasource(); // backup data
		}
		loadData(prevData, false);
		reloadData();
	}

	public void onEvent(ShowPostComment event) {
		// toggle comment box
		if (aq.id(R.id.llPostcomment).getView().getVisibility() == View.GONE) {
			focusOnSearchBox();
		} else {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
			aq.id(R.id.llPostcomment).visibility(View.GONE);
			removeSearchFocus();
		}
	}

	public void onEvent(ReloadWall event) {
		reloadData();
		// Removing the sticky event stops the next registerSticky from replaying the same reload.
		EventBus.getDefault().removeStickyEvent(event);
	}

	/**
	 * Runs on the main thread and rebuilds the list from the first page through refreshWall,
	 * without touching the global cache.
	 */
	public void onEventMainThread(UploadWallCompleted event) {
		constractor.getSpiceManager().execute(
				new GetWall(parentId, searchTerm, userId, timeStamp, token),
				new SimpleSpiceListener<WallList>() {
					@Override
					public void onRequestSuccess(WallList result) {
						refreshWall(result);
					}
				});

	}

	/**
	 * Shows the comment box; the resize mode keeps it above the soft keyboard while typing.
	 */
	private void focusOnSearchBox() {
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		aq.id(R.id.llPostcomment).visible();
		aq.id(R.id.txtComment).focus();
		Utilities.showSoftKeyboard(getActivity(), aq.id(R.id.txtComment)
				.getView());
	}

	private void removeSearchFocus() {
		Utilities.hideSoftKeyboard(getActivity());
		aq.id(R.id.txtComment).getEditText().clearFocus();
		// move focus away from the comment box
		aq.id(R.id.llPostcomment).getView().setFocusableInTouchMode(true);
		aq.id(R.id.llPostcomment).focus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentId = getArguments() != null ? getArguments().getString(PARENT_ID)
				: null;
		userId = getArguments() != null ? getArguments().getString(USER_ID)
				: null;
		timeStamp = getArguments() != null ? getArguments().getString(
				TIME_STAMP) : null;
		searchTerm = getArguments() != null ? getArguments().getString(
				SEARCH_TERM) : null;
		token = getArguments() != null ? getArguments().getString(TOKEN) : null;
		fromMeScreen = getArguments() != null
				&& getArguments().getBoolean(FROM_ME_SCREEN);

		// With no token in the arguments, falls back to the token of the stored login, if any.
		if (token == null
				&& PreferenceHelper.hasKey(getActivity(),
						"user_login")) {
			UserInfo user = PreferenceHelper.getObject(getActivity(),
					"user_login", UserInfo.class);
			if (user != null) {
				token = user.getToken();
			}
		}
	}

	@Override
	int layoutId() {
		return R.layout.fragment_wall_list;
	}

	@Override
	protected void init(View rootView) {
		lvWall = (PullToRefreshListView) aq.id(R.id.lvWall).getView();
		lvWall.setOnItemClickListener(this);
		lvWall.setOnRefreshListener(this);
		lvWall.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		lvWall.setOnScrollListener(this);
		lvWall.getRefreshableView().setScrollingCacheEnabled(false);
		lvWall.getRefreshableView().setAnimationCacheEnabled(false);
		lvWall.getRefreshableView().setCacheColorHint(
				getResources().getColor(R.color.transparent));
		aq.id(R.id.imgPostGallery).clicked(this);
		aq.id(R.id.tvPostComment).clicked(this);
		// The handler is found by its method name, so commentTextChanged must keep that exact name
		// and signature.
		aq.id(R.id.txtComment).textChanged(this,
				"commentTextChanged");
		boolean shouldFetchData = false;
		// Data is fetched when nothing is cached yet; otherwise the cached wall is shown without
		// ads.
		if (GlobalApplication.getInstance().getWallData() == null) {
			shouldFetchData = true;
		}

		// we should always fetch data if it is called from MeFragment because
		// we have no data yet
		if (fromMeScreen || shouldFetchData) {
			aq.id(R.id.progressLoading).visible();
			fetchData();
		} else {
			loadData(GlobalApplication.getInstance().getWallData(), false);
		}
		inputEditText = (MultiAutoCompleteTextView) aq.id(R.id.txtComment)
				.getView();
		// Each suggestion picked from the dropdown is remembered so postComment can link it.
		inputEditText.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof UserInfo) {
					taggedUsers.add((UserInfo) item);
				}
			}
		});
		// test if we have pre-loaded users
		if (GlobalApplication.getInstance().getUserList() == null) {
			updateUserList();
		} else {
			initTagView();
		}
	}

	@Override
	public void reloadData() {
		fetchData();
	}

	/**
	 * Does nothing while the host is missing; on success the result updates the cache and is shown
	 * with ads.
	 */
	private void fetchData() {
		if (constractor != null) {
			constractor.getSpiceManager().execute(
					new GetWall(parentId, searchTerm, userId, timeStamp, token),
					new SimpleSpiceListener<WallList>() {
						public void onRequestSuccess(WallList result) {
							updateGlobalSource(result);
							loadData(result, true);
						};
					});
		}
	}

	private void updateGlobalSource(WallList result) {
		if (!fromMeScreen) { // do not update global if this is me screen
			GlobalApplication.getInstance().setWallData(result);
		}
	}

	/**
	 * Every row in the local wall table, meaning posts saved by postComment, is put at index 0
	 * unless WallList.contains finds it, so the last row queried ends on top; a database error is
	 * only logged and the list is shown without them.
	 */
	private void addUploadingItem(WallList data) {
		try {
			List<Wall> uploadingItem = constractor.getDatabaseHelper()
					.getWallDao().queryForAll();
			if (uploadingItem != null && uploadingItem.size() > 0) {
				for (Wall wall : uploadingItem) {
					if (!data.contains(wall)) {
						data.add(0, wall);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null list leaves the screen untouched, including the loading indicator.
	 */
	private void loadData(WallList data, boolean shouldAddAds) {
		if (data != null) {
			if (data.size() > 0) {
				// Scans indices from the end down to 1 for the last ordinary post, skipping ad and
				// uploading rows, and uses its creation time as the paging cursor.
				for (int i = data.size() - 1; i > 0; i--) {
					if (!data.get(i).isAd() && !data.get(i).isUploading()) {
						currentTimeStamp = data.get(i).getCreateAt();
						break;
					}
				}
			}
			aq.id(R.id.progressLoading).invisible();
			// The cursor is read before local posts and ads are added, so neither can become the
			// cursor.
			addUploadingItem(data);
			if (shouldAddAds) {
				addAds(data);
			}
			adapter = new WallAdapter(getActivity(), data, this);
			ListView actualListView = lvWall.getRefreshableView();
			actualListView.setAdapter(adapter);
			// An empty wall shows one image on the me screen and another elsewhere.
			if (data.size() == 0) {
				// show empty wall image
				aq.id(R.id.imgEmptyWall).visible();
				if (fromMeScreen) {
					aq.id(R.id.imgEmptyWall)
							.image(R.drawable.wall_post_will_show);
				} else {
					aq.id(R.id.imgEmptyWall)
							.image(R.drawable.nothing_was_found);
				}
			} else {
				aq.id(R.id.imgEmptyWall).invisible();
			}
		}
	}

	/**
	 * Ads are only added outside the me screen and only when the global ad list has entries, which
	 * also keeps poll from returning null.
	 */
	private void addAds(WallList data) {
		if (!fromMeScreen && GlobalApplication.getInstance().getAds() != null
				&& GlobalApplication.getInstance().getAds().size() > 0) {
			// insert ads at positions 5, 11, 17, ...
			for (int j = 4; j < data.size(); j += 6) {
				if (adsQueue.isEmpty()) {
					adsQueue.addAll(GlobalApplication.getInstance().getAds());
				}
				Wall adItem = new Wall();
				adItem.setAd(adsQueue.poll());
				data.add(j + 1, adItem);
			}
		}
	}

	/**
	 * The pull indicator is finished on success and on failure. The first page replaces the list
	 * and the cache.
	 */
	@Override
	public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
		// Uses the fixed timeStamp, not currentTimeStamp, so a pull always fetches the first page;
		// a failure leaves the list as it was.
		constractor.getSpiceManager().execute(
				new GetWall(parentId, searchTerm, userId, timeStamp, token),
				new SimpleSpiceListener<WallList>() {
					@Override
					public void onRequestSuccess(WallList result) {
						refreshView.onRefreshComplete();
						updateGlobalSource(result);
						refreshWall(result);
					}

					@Override
					public void onRequestFailure(SpiceException ex) {
						super.onRequestFailure(ex);
						refreshView.onRefreshComplete();
					}
				});
	}

	/**
	 * Unlike loadData, takes the cursor from the very last item, always adds ads, shows the empty
	 * image only on the me screen, and sets the scroll listener on the inner list again.
	 */
	private void refreshWall(WallList result) {
		if (result != null && result.size() > 0) {
			currentTimeStamp = result.get(result.size() - 1).getCreateAt();
		}
		addUploadingItem(result);
		addAds(result);
		aq.id(R.id.progressLoading).invisible();
		adapter = new WallAdapter(getActivity(), result, this);
		ListView actualListView = lvWall.getRefreshableView();
		actualListView.setAdapter(adapter);
		actualListView.setOnScrollListener(this);

		if (result.size() == 0 && fromMeScreen) {
			aq.id(R.id.imgEmptyWall).visible();
		} else {
			aq.id(R.id.imgEmptyWall).invisible();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter != null) {
			// Click positions count the list's header views, so with one header a tap at position
			// 1 opens item 0.
			int headerCount = lvWall.getRefreshableView()
					.getHeaderViewsCount();
			Wall item = adapter.getItem(position - headerCount);
			// Posts still uploading do not open the detail screen.
			if (!item.isUploading()) {
				Intent intent = new Intent(getActivity(),
						WallDetailActivity.class);
				intent.putExtra("comment_id", item.getUid());
				intent.putExtra("should_refresh", true); //should refresh the wall if edit postcomment
				goToActivityForResult(intent, VIEW_POST_DETAIL_REQUEST);
			}
		}
	}

	@Override
	public void onLikeChange(final int position, final View view, boolean isLiked) {
		// like
		UserInfo user = PreferenceHelper.getObject(getActivity(),
				"user_login", UserInfo.class);
		if (user == null) {
			showRequireAccountDialog();
		} else if (user.isExpired()) {
			showRenewAccountDialog();
		} else {
			final Wall item = adapter.getItem(position);
			if (!item.isUploading()) {
				if (!isLiked) {
					constractor.getSpiceManager().execute(
							new LikeComment(item.getUid(), user.getToken()),
							new SimpleSpiceListener<LikeResult>() {
								@Override
								public void onRequestSuccess(LikeResult result) {
									// reload data if PostNotAvailable is
									// detected
									if (result.getErrorCode() == 3) {
										Utilities.showToast(
												getActivity(),
												getString(R.string.msg_post_not_available));
										reloadData();
									} else {
										// The row's state and count change only after the server
										// answers, and changeLike updates the given view with the
										// returned count.
										item.setLiked(true);
										adapter.changeLike(position,
												result.likeCount, view);
									}
								}
							});
				} else {
					// unlike
					constractor.getSpiceManager().execute(
							new UnlikeComment(item.getUid(), user.getToken()),
							new SimpleSpiceListener<LikeResult>() {
								@Override
								public void onRequestSuccess(LikeResult result) {
									// reload data if PostNotAvailable is
									// detected
									if (result.getErrorCode() == 3) {
										Utilities.showToast(
												getActivity(),
												getString(R.string.msg_post_not_available));
										reloadData();
									} else {
										item.setLiked(false);
										adapter.changeLike(position,
												result.likeCount, view);
									}
								}
							});
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the detail screen redraws rows without refetching, showing any changes
		// made to the shared items.
		if (requestCode == VIEW_POST_DETAIL_REQUEST && adapter != null) {
			adapter.notifyDataSetChanged();
		} else if(requestCode == VIEW_GALLERY_REQUEST){
			if(resultCode == Activity.RESULT_OK && data != null){
				galleryImagePath =  data.getStringExtra("image_path");
				// The stored path is a plain file path, so a file URI prefix is added for the
				// image loader.
				ImageLoader.getInstance().displayImage("file:///" + galleryImagePath, aq.id(R.id.imgPostGallery).getImageView(),
						GeneralUtil.getSmallDisplayOption(R.drawable.default_img));
			}
			
			// Whether or not an image was picked, the comment box is refocused and the keyboard
			// reopened after a short delay.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					aq.id(R.id.txtComment).focus();
					Utilities.showSoftKeyboard(getActivity(), aq.id(R.id.txtComment).getView());
				}
			}, 250);
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onComment(int position, View view) {
		// Same login checks as likes; opens the detail screen in comment mode with the slide-in
		// animation.
		UserInfo user = PreferenceHelper.getObject(getActivity(),
				"user_login", UserInfo.class);
		if (user == null) {
			showRequireAccountDialog();
		} else if (user.isExpired()) {
			showRenewAccountDialog();
		} else {
			Wall item = adapter.getItem(position);
			if (!item.isUploading()) {
				if (adapter != null) {
					Intent intent = new Intent(getActivity(),
							WallDetailActivity.class);
					intent.putExtra("comment_action", true);
					intent.putExtra("should_refresh", true);
					intent.putExtra("comment_id", item.getUid());
					goToActivityForResult(intent, VIEW_POST_DETAIL_REQUEST);
					getActivity().overridePendingTransition(R.anim.pull_in,
							R.anim.pull_out);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgPostGallery:
			Intent intent = new Intent(getActivity(), CameraRollActivity.class);
			intent.putExtra("single_mode", true);
			goToActivityForResult(intent, VIEW_GALLERY_REQUEST);
			break;
		case R.id.tvPostComment:
			postComment();
			break;
		default:
			break;
		}
	}

	/**
	 * Without an IWallConstractor host no dialog is shown; the confirm button closes search and
	 * switches the host to the me view.
	 */
	private void showRequireAccountDialog() {
		if (wallConstractor != null) {
			Utilities.showDialog(getActivity(), null,
					getString(R.string.msg_account_req), null,
					getString(R.string.set_up_acc),
					getString(R.string.cancel), false,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							wallConstractor.closeSearchBox();
							wallConstractor.switchView(R.drawable.me_icon);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
	}

	private void showRenewAccountDialog() {
		Utilities.showAlert(getActivity(), null,
				getString(R.string.msg_expire), getString(R.string.ok));
	}

	private void postComment() {
		UserInfo user = PreferenceHelper.getObject(getActivity(),
				"user_login", UserInfo.class);
		if (user != null) {
			String message = aq.id(R.id.txtComment).getText().toString();
			List<String> taggedIds = new ArrayList<String>();
			if (taggedUsers.size() > 0) { //convert links before posting
				for (UserInfo userInfo : taggedUsers) {
					String link = String.format(Locale.US, "<a href='shok://%s'>%s</a>", userInfo.getUid(), userInfo.getNickname());
					message = message.replace("@" + userInfo.getNickname(), link);
					if (message.contains(link) && !taggedIds.contains(userInfo.getUid())) {
						taggedIds.add(userInfo.getUid());
					}
				}
				taggedUsers.clear();
			}
			removeSearchFocus();
			aq.id(R.id.txtComment).clear();
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
			aq.id(R.id.llPostcomment).visibility(View.GONE);
			if (wallConstractor != null) {
				wallConstractor.hideComment();
			}
			aq.id(R.id.imgPostGallery)
					.image(R.drawable.catch_icon);
			// post comment to wall
			Wall newitem = new Wall();
			newitem.setMessage(message);
			newitem.setLocalUrl(galleryImagePath);
			if(taggedIds.size() > 0){
				newitem.setTaggedUsers(TextUtils.join(",", taggedIds));
			}
			galleryImagePath = null;
			aq.id(R.id.imgPostGallery)
					.image(R.drawable.catch_icon);
			newitem.setAvatar(user.getAvatar());
			// The creation time is stamped locally in UTC in the same text form used for post
			// times.
			newitem.setCreateAt(Utilities.formatDate(new Date(),
					"yyyy-MM-dd HH:mm:ss zzz", TimeZone.getTimeZone("UTC")));
			newitem.setNickname(user.getNickname());
			newitem.setUploading(true);
			newitem.setToken(user.getToken());
			// Saving the row is what lets addUploadingItem and UploadService find the post; a
			// database error is only logged, but the item is still shown.
			try {
				constractor.getDatabaseHelper().getWallDao()
						.create(newitem);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// The new item goes straight into the adapter's list so it appears at the top before
			// upload.
			if (adapter != null && adapter.getDatasource() != null) {
				adapter.getDatasource().add(0, newitem);
				adapter.notifyDataSetChanged();
			}
			// Starts the upload service, which sends pending rows; UploadWallCompleted later
			// refreshes the list.
			UploadService.kickOffUpload(getActivity());
		}
	}

	@Override
	public void onViewProfile(int position, View view) {
		// Opens the poster's profile, passing the id, name and avatar shown on the row.
		Wall item = adapter.getItem(position);
		Intent intent = new Intent(getActivity(), MeActivity.class);
		intent.putExtra("other_user", item.getUserId());
		intent.putExtra("other_user_name", item.getNickname());
		intent.putExtra("other_user_avatar", item.getAvatar());
		goToActivity(intent);
	}

	@Override
	public void onShare(int position, View view) {
		// Shares the post text as a quote and its photo URL as the link.
		shareMessage = adapter.getItem(position).getMessage();
		shareImagePath = adapter.getItem(position).getPhotoUrl();
		postMessage();
	}

	/**
	 * Called on every scroll step, so loadmore's guards keep this cheap.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// what is the bottom item that is visible
		loadmore(firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void loadmore(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// is the bottom item visible & not loading more already ? Load more
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((lastInScreen == totalItemCount) && !isLoading
				&& currentTimeStamp != null) {
			isLoading = true;
			constractor.getSpiceManager().execute(
					new GetWall(parentId, searchTerm, userId, currentTimeStamp,
							token), new SimpleSpiceListener<WallList>() {
						@Override
						public void onRequestSuccess(WallList result) {
							isLoading = false;
							// An empty page clears the cursor, which stops paging until loadData
							// or refreshWall sets it again.
							if (result == null || result.size() == 0) {
								currentTimeStamp = null;
							} else {
								// The cursor is taken before ads are added, so it always comes
								// from a returned post.
								currentTimeStamp = result.get(result.size() - 1)
										.getCreateAt();
								addAds(result);
								adapter.addAll(result);
								adapter.notifyDataSetChanged();
							}
						}

						@Override
						public void onRequestFailure(SpiceException ex) {
							super.onRequestFailure(ex);
							// Clearing the flag on failure lets the next scroll try again.
							isLoading = false;
						}
					});
		}
	}

	/**
	 * With no current access token nothing is posted and no retry stays pending.
	 */
	private void handleAnnounce() {
		// cannot continue if permission is not available for this session
		pendingAnnounce = false;
		if (AccessToken.getCurrentAccessToken() != null) {
			Set<String> permissions = AccessToken.getCurrentAccessToken()
					.getPermissions();
			if (!permissions.containsAll(PERMISSIONS)) {
				pendingAnnounce = true;
				requestPublishPermissions(getActivity(), PERMISSIONS,
						REAUTH_ACTIVITY_CODE);
			} else {
				postMessage();
			}
		}
	}

	private void postMessage() {
		ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
		// Uses the post's photo URL as the shared link, or a fixed app page when the post has no
		// photo.
		builder.setContentUrl(Uri.parse(TextUtils.isEmpty(shareImagePath) ? "https://play.google.com/store/apps/details?id=com.pelrelix.shok" : shareImagePath));
		if (!TextUtils.isEmpty(shareMessage)) {
			builder.setQuote(shareMessage);
		}
		ShareDialog shareDialog = new ShareDialog(getActivity());
		shareDialog.show(builder.build(), ShareDialog.Mode.AUTOMATIC);
	}

	public static void requestPublishPermissions(final Activity activity,
			List<String> permissions, int requestCode) {
		// Starts the SDK login flow asking for the given publish permissions.
		LoginManager.getInstance().logInWithPublishPermissions(activity, permissions);
	}

	private void tokenUpdated() {
		// Retries the share only if it was left waiting for permissions.
		if (pendingAnnounce) {
			handleAnnounce();
		}
	}

	/**
	 * itemView is disabled while the item is being deleted
	 */
	@Override
	public void onDelete(final int position, View view, final View itemView) {
		// Needs a stored, unexpired login; the delete goes ahead only after confirmation.
		if (adapter != null) {
			final UserInfo user = PreferenceHelper.getObject(getActivity(),
					"user_login", UserInfo.class);
			if (user == null) {
				showRequireAccountDialog();
			} else if (user.isExpired()) {
				showRenewAccountDialog();
			} else {
				Utilities.showDialog(getActivity(), null,
						getString(R.string.msg_delete_confirmation),
						getString(R.string.warning), getString(R.string.ok),
						getString(R.string.cancel), false,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								itemView.setEnabled(false);
								final Wall item = adapter.getItem(position);
								constractor.getSpiceManager().execute(
										new DeleteWall(item.getUid(), user
												.getToken()),
										new SimpleSpiceListener<BaseDomain>() {
											public void onRequestSuccess(
													BaseDomain result) {
												itemView.setEnabled(true);
												// An error code of 3 and a clean success both reload
												// the wall; any other error is shown in an alert and
												// the list stays as is.
												if (result.getErrorCode() == 3) {
													reloadData();
												} else if (result.getError() != null) {
													Utilities.showAlert(
															getActivity(),
															null,
															result.getError()
																	.toString(),
															getString(R.string.ok));
												} else {
													 reloadData();
												}
											};

											@Override
											public void onRequestFailure(
													SpiceException ex) {
												super.onRequestFailure(ex);
												itemView.setEnabled(true);
											}
										});
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								itemView.setEnabled(true);
							}
						});
			}
		}
	}

	// being tagged
	public void commentTextChanged(CharSequence s, int start, int before,
			int count) {
		// Adds web link spans to the comment text as it is typed; the text of an edit field is
		// spannable, which makes the cast valid.
		Linkify.addLinks((Spannable) s, Linkify.WEB_URLS);
	}

	/**
	 * Suggestions appear after one typed character, and the tokenizer below makes only text after
	 * '@' count as a token.
	 */
	private void initTagView() {
		// initialize UserAdapter
		UserAdapter adapter = new UserAdapter(getActivity(),
				GlobalApplication.getInstance().getUserList());
		inputEditText.setAdapter(adapter);
		inputEditText.setThreshold(1);
		inputEditText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {

			@Override
			public CharSequence terminateToken(CharSequence text) {
				int i = text.length();
				// Steps back over trailing spaces before deciding whether a space must be
				// appended.
				while (i > 0 && text.charAt(i - 1) == ' ') {
					i--;
				}

				if (i > 0 && text.charAt(i - 1) == ' ') {
					return text;
				} else {
					// append a space after the completed token
					if (text instanceof Spanned) {
						SpannableString sp = new SpannableString(text + " ");
						TextUtils.copySpansFrom((Spanned) text, 0,
								text.length(), Object.class, sp, 0);
						return sp;
					} else {
						return text + " ";
					}
				}
			}

			@Override
			public int findTokenStart(CharSequence text, int cursor) {
				int i = cursor;
				// Walks back to just after the nearest '@': in "hi @an" with the cursor at 6, it
				// returns 4; with no '@' it returns the cursor, so nothing is completed.
				while (i > 0 && text.charAt(i - 1) != '@') {
					i--;
				}
				// check that previous char is '@', otherwise return cursor
				if (i < 1 || text.charAt(i - 1) != '@') {
					return cursor;
				}
				return i;
			}

			@Override
			public int findTokenEnd(CharSequence text, int cursor) {
				int i = cursor;
				int len = text.length();

				// A token ends at the next space or at the end of the text.
				while (i < len) {
					if (text.charAt(i) == ' ') {
						return i;
					} else {
						i++;
					}
				}

				return len;
			}
		});
	}

	/**
	 * The result is cached under the class name for ten minutes, so repeat calls in that time may
	 * be answered from cache; success stores the list globally and sets up tagging.
	 */
	private void updateUserList() {
		constractor.getSpiceManager().execute(
				new GetUsers(null),
				GetUsers.class.getSimpleName(),
				DurationInMillis.ONE_MINUTE * 10,
				new SimpleSpiceListener<UserListResult>() {

					@Override
					public void onRequestSuccess(UserListResult userInfos) {
						GlobalApplication.getInstance().setUserList(userInfos);
						initTagView();
					}
				});
	}
}
