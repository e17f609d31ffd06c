/*
 * Shows a profile screen for either the signed-in user or another user: an action bar with avatar,
 * name, renew button and notification popup, and a two-tab pager below it. init decides whose
 * profile this is from a deep link, an intent extra or the stored "user_login" object, then a
 * GetUserInfo request feeds loadData, which builds the tabs and fragments. The stored login is
 * read again before each request and rewritten after successful profile, avatar and renew
 * responses. Event bus handlers run only between onResume and onPause, so upload and notification
 * events arrive only while the screen is in front.
 */
package com.pelrelix.shok;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelrelix.shok.adapter.NotificationAdapter;
import com.pelrelix.shok.adapter.TabPagerAdapter;
import com.pelrelix.shok.domain.BaseDomain;
import com.pelrelix.shok.domain.Notification;
import com.pelrelix.shok.domain.PaymentDetail;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.domain.Wall;
import com.pelrelix.shok.event.RefreshNotification;
import com.pelrelix.shok.event.ReloadWall;
import com.pelrelix.shok.event.UploadWallCompleted;
import com.pelrelix.shok.fragment.ClassifieldsListFragment;
import com.pelrelix.shok.fragment.IRefreshable;
import com.pelrelix.shok.fragment.WallListFragment;
import com.pelrelix.shok.parsedata.CatchParam;
import com.pelrelix.shok.parsedata.NotificationListResult;
import com.pelrelix.shok.request.ClearNotification;
import com.pelrelix.shok.request.GetNotifications;
import com.pelrelix.shok.request.GetUserInfo;
import com.pelrelix.shok.request.Renew;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.shok.request.UpdateUserInfo;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.util.PaymentUtil;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.shok.widget.ProgressLoadingListener;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.ExAQuery;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MeActivity extends BaseActivity implements View.OnClickListener, TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener {
	public static final String CATCH_PARAM_DATA = "catch_data";
	public static final String VIEW_OTHER_USER = "other_user";
	public static final String FROM_SIGN_IN = "from_sign_in";
	public static final String OTHER_USER_NAME = "other_user_name";
	public static final String OTHER_USER_AVATAR = "other_user_avatar";

	/**
	 * Tab titles as string ids. Their order sets the tab index, which must match the fragment
	 * order built in loadData (wall list at 0, classifields at 1), because tabs and pages are kept
	 * in step by position.
	 */
	private final int[] tabs = { R.string.activity, R.string.classifields };

	private TabPagerAdapter adapter;

	private TabHost tabHost;
	private ViewPager pager;
	/**
	 * Compared in initDefaultTab with each tab title; a match re-syncs the pager to the current
	 * tab. This class never assigns it.
	 */
	protected String tag;

	/**
	 * Request codes that let onActivityResult tell an avatar pick from a payment result.
	 */
	private static final int CAMERA_ROLL_REQUEST = 324;
	private static final int PAYMENT_REQUEST = 143;

	/**
	 * True when the shown profile is not the signed-in user's. It hides the edit, renew and
	 * notification controls and stops fetched profiles from overwriting the stored login.
	 */
	private boolean isFromOtherUser;
	/**
	 * When true, leaving by back or the back button also goes to MainActivity through
	 * goToActivityClearStack.
	 */
	private boolean isFromSignIn;

	private PopupWindow popup;
	/**
	 * Measured on the arrow's first layout; stays 0 until then, and onClick falls back to a 28 px
	 * offset while it is 0.
	 */
	private int arrowHeight;

	private ExAQuery aqBar;

	private NotificationAdapter notificationAdapter;

	@Override
	int layoutId() {
		return R.layout.activity_me;
	}

	@Override
	protected View getActionBarView() {
		// init and loadData reach into aqBar, so this must already have run. The popup is built
		// after aqBar is set because createNotificationPopup looks up the notification icon
		// through it.
		View actionbarView = View.inflate(getActivityContext(),
				R.layout.actionbar_me, null);
		aqBar = new ExAQuery(actionbarView);
		aqBar.id(R.id.imgBack).visible();
		aqBar.id(R.id.llBack).clicked(this);

		aqBar.id(R.id.imgEditProfile).clicked(this);
		aqBar.id(R.id.tvRenew).clicked(this);
		aqBar.id(R.id.imgNotification).clicked(this);

		popup = createNotificationPopup();

		return actionbarView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
			if (isFromSignIn)
				goToActivityClearStack(MainActivity.class);

			finish();
			break;
		case R.id.imgEditProfile:
			UserInfo user = PreferenceHelper.getObject(this,
					"user_login", UserInfo.class);
			// Expired accounts get the expiry alert and cannot change the avatar; with no stored
			// user the check is skipped and the picker opens.
			if (user != null && user.isExpired()) {
				Utilities.showAlert(this, null,
						getString(R.string.msg_expire), getString(R.string.ok));
				return;
			}

			// use camera roll to choose image
			Intent intent = new Intent(this, CameraRollActivity.class);
			// The picker's result comes back to onActivityResult under CAMERA_ROLL_REQUEST with an
			// "image_path" extra.
			intent.putExtra("single_mode", true);
			goToActivityForResult(intent, CAMERA_ROLL_REQUEST);
			break;
		case R.id.imgNotification:
			// Acts as a toggle. Dismissing also fires the popup's dismiss listener, which clears
			// the count and resets the icon again.
			if (popup.isShowing()) {
				popup.dismiss();
				aqBar.id(R.id.imgNotification).image(R.drawable.notification_icon);
			} else {
				clearNotificationCount();
				aqBar.id(R.id.imgNotification).image(
						R.drawable.notification_icon_selected);
				// The popup is pulled up by the arrow's height so the arrow meets the bar: with
				// arrowHeight 20 the y offset is -20, and before measurement it is -28.
				popup.showAsDropDown(aqBar.id(R.id.llRoot).getView(), 0,
						arrowHeight == 0 ? -28 : -arrowHeight);

				// The popup first shows the cached list from GlobalApplication; getNotification
				// swaps in fresh items when its response arrives.
				getNotification();
			}
			break;
		case R.id.tvRenew:
			doPayment();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes this screen first; MainActivity is then started only for the sign-in
		// path.
		super.onBackPressed();

		if (isFromSignIn)
			goToActivityClearStack(MainActivity.class);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with the register in onResume, so events posted while paused are not delivered
		// here.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		EventBus.getDefault().register(this);
	}

	public void onEventMainThread(UploadWallCompleted event) {
		// Before loadData has run, adapter is null and the event is ignored. Only page 0, the wall
		// list, is reloaded.
		if (adapter != null && adapter.getCount() > 0) {
			Fragment fragment = adapter.getItem(0);
			if (fragment instanceof IRefreshable)
				((IRefreshable) fragment).reloadData();
		}
	}

	public void onEventMainThread(RefreshNotification event) {
		final UserInfo user = PreferenceHelper.getObject(this,
				"user_login", UserInfo.class);

		// Counts belong to the signed-in user, so nothing is fetched when viewing someone else or
		// when no stored uid exists.
		if (user == null || TextUtils.isEmpty(user.getUid())
				|| isFromOtherUser)
			return;

		getSpiceManager().execute(new GetUserInfo(user.getUid()),
				new SimpleSpiceListener<UserInfo>() {
					@Override
					public void onRequestSuccess(final UserInfo result) {
						// A successful response replaces the stored login and the global count,
						// then the badge text is redrawn.
						if (result.getError() == null) {
							PreferenceHelper.storeObject(
									getActivityContext(), "user_login",
									result);

							GlobalApplication.getInstance()
									.setNotificationCount(
											result.getNotificationCount());
							checkToShowNotification();
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAMERA_ROLL_REQUEST && resultCode == RESULT_OK
				&& data != null && data.hasExtra("image_path")) {
			final String imagePath = data
					.getStringExtra("image_path");

			UserInfo user = PreferenceHelper.getObject(MeActivity.this,
					"user_login", UserInfo.class);
			if (user != null) {
				// Shows the default avatar and a spinner while the upload runs;
				// ProgressLoadingListener below gets the same spinner view for the new image.
				aqBar.id(R.id.imgMeAvatar).image(R.drawable.default_avatar);
				aqBar.id(R.id.progressLoading).visible();

				getSpiceManager().execute(
						new UpdateUserInfo(imagePath, user.getUid(),
								user.getToken()), new SimpleSpiceListener<UserInfo>() {
							@Override
							public void onRequestSuccess(UserInfo result) {
								// Any exception while applying the response is printed and
								// dropped, so the screen stays as it was.
								try {

									if (result.getError() == null) {
										// update avatar in me screen
										ImageLoader
												.getInstance()
												.displayImage(
														result.getAvatar(),
														aqBar.id(
																R.id.imgMeAvatar)
																.getImageView(),
														GeneralUtil
																.getSmallDisplayOption(R.drawable.default_avatar),
														new ProgressLoadingListener(
																aqBar.id(
																		R.id.progressLoading)
																		.getView()));

										PreferenceHelper.storeObject(
												getActivityContext(),
												"user_login", result);
										// reload data
										if (adapter != null) {
											// Every refreshable page reloads, since both lists
											// show this user's avatar.
											for (int i = 0; i < adapter
													.getCount(); i++) {
												Fragment f = adapter.getItem(i);
												if (f instanceof IRefreshable) {
													((IRefreshable) f).reloadData();
												}
											}
										}

										// Posted sticky so a ReloadWall subscriber that registers
										// later still receives the latest one.
										EventBus.getDefault().postSticky(
												new ReloadWall());

									} else {
										Utilities.showToast(
												getActivityContext(),
												"can not update user information");
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
			}
		} else if (PAYMENT_REQUEST == requestCode && resultCode == RESULT_OK
				&& data != null) {

			// A missing extra yields null; both tokens go to Renew as they are.
			String paypalToken = data.getStringExtra("paypal_token");
			String stripeToken = data.getStringExtra("stripe_token");
			
			renewAccount(paypalToken, stripeToken);

		}
		// default
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		isFromSignIn = getIntent().getBooleanExtra(FROM_SIGN_IN, false);
		UserInfo user = PreferenceHelper.getObject(this,
				"user_login", UserInfo.class);

		String userId = null;
		String username = null, avatar = null;

		Uri data = getIntent().getData();
		if (data != null && data.toString().startsWith("shok")) {
			String link = data.toString();
			userId = link.substring(link.lastIndexOf("//") + 2);
			getIntent().putExtra(VIEW_OTHER_USER, userId);
		}

		if (getIntent().hasExtra(VIEW_OTHER_USER)) {
			userId = getIntent().getStringExtra(VIEW_OTHER_USER);
			username = getIntent().getStringExtra(OTHER_USER_NAME);
			avatar = getIntent().getStringExtra(OTHER_USER_AVATAR);

			// Opening one's own uid through a link or extra counts as one's own profile, so
			// controls show and the stored login is updated.
			if (user != null && userId.equals(user.getUid())) {
				isFromOtherUser = false;
			} else {
				isFromOtherUser = true;
			}
		} else {
			isFromOtherUser = false;
			if (user != null) {
				username = user.getNickname();
				userId = user.getUid();
				avatar = user.getAvatar();
			} else {
				// With no extra and no stored login, init stops here: no header, no request, no
				// tabs and no notification fetch.
				return;
			}
		}

		// Filled at once from extras or the stored login so the header shows before GetUserInfo
		// returns; loadData overwrites it with server data.
		aqBar.id(R.id.tvUserName).text(username);
		if (TextUtils.isEmpty(avatar)) {
			aqBar.id(R.id.imgMeAvatar).image(R.drawable.default_avatar);
		} else {
			ImageLoader
					.getInstance()
					.displayImage(
							avatar,
							aqBar.id(R.id.imgMeAvatar).getImageView(),
							GeneralUtil.getSmallDisplayOption(R.drawable.default_avatar),
							new ProgressLoadingListener(aqBar.id(
									R.id.progressLoading).getView()));
		}

		if (isFromOtherUser) {
			aqBar.id(R.id.imgEditProfile).visibility(View.GONE);
			aqBar.id(R.id.tvRenew).visibility(View.GONE);
			aqBar.id(R.id.tvNumber).gone();
			aqBar.id(R.id.imgNotification).gone();
		} else {
			aqBar.id(R.id.imgEditProfile).visibility(View.VISIBLE);
			aqBar.id(R.id.imgNotification).visible();
		}

		getSpiceManager().execute(new GetUserInfo(userId),
				new SimpleSpiceListener<UserInfo>() {
					@Override
					public void onRequestSuccess(UserInfo result) {
						// Only String errors raise an alert; other error types show nothing and
						// loadData is not called.
						if (result.getError() != null) {
							if (result.getError() instanceof String) {
								Utilities.showAlert(getActivityContext(),
										null, result.getError().toString(),
										getString(R.string.ok));
							}
						} else {
							if (!isFromOtherUser) {
								PreferenceHelper.storeObject(
										getActivityContext(), "user_login",
										result);

								GlobalApplication.getInstance()
										.setNotificationCount(
												result.getNotificationCount());
								checkToShowNotification();
							}
							loadData(result);
						}
					}
				});

		// Uses the stored login's token, whoever's profile is shown.
		getNotification();
	}

	private void checkToShowNotification() {
		String notificationCount = GlobalApplication.getInstance()
				.getNotificationCountString();

		// An empty count string hides the badge entirely rather than showing zero.
		if (!TextUtils.isEmpty(notificationCount))
			aqBar.id(R.id.tvNumber).visible().text(notificationCount);
		else {
			aqBar.id(R.id.tvNumber).gone();
		}
	}

	private void renewAccount(String paypalToken, String stripeToken) {
		UserInfo user = PreferenceHelper.getObject(this,
				"user_login", UserInfo.class);
		// Without a stored login no request is sent. On success the stored login is replaced and
		// Renew hidden, since the account is no longer close to expiry.
		if (user != null) {
			getSpiceManager().execute(
					new Renew(user.getToken(), paypalToken, stripeToken),
					new SimpleSpiceListener<UserInfo>() {
						@Override
						public void onRequestSuccess(UserInfo result) {
							if (result.getError() == null) {
								PreferenceHelper.storeObject(
										getActivityContext(), "user_login",
										result);
								aqBar.id(R.id.tvRenew).visibility(View.GONE);
								Utilities.showToast(getActivityContext(),
										"renew successful");
							} else {
								Utilities
										.showToast(getActivityContext(),
												"renew failed with reason: "
														+ result.getError());
							}
						}
					});
		}
	}

	private void doPayment() {
		// A fixed charge of 21.95 AUD; the payment result returns under PAYMENT_REQUEST with the
		// token extras read in onActivityResult.
		PaymentDetail payment = new PaymentDetail(21.95f, "SHOK", "AUD");

		PaymentUtil.doPayment(getActivityContext(), payment, PAYMENT_REQUEST,
				false);
	}

	private void loadData(UserInfo user) {
		// calculate days left to expire
		if (!isFromOtherUser) {
			// Renew shows at 7 days or fewer, including zero and negative: 8 hides it, 7 or -2
			// shows it.
			int daysExpire = GeneralUtil.getUserExpiryDays(user.getExpiry());
			if (daysExpire > 7)
				aqBar.id(R.id.tvRenew).visibility(View.GONE);
			else
				aqBar.id(R.id.tvRenew).visibility(View.VISIBLE);

			// The close-to-expiry alert needs 1 to 7 days left and shows once while the
			// GlobalApplication flag stays set; 0 days does not trigger it.
			if (!GlobalApplication.getInstance().isShowedCloseToExpiry()
					&& daysExpire <= 7 && daysExpire > 0) {
				GlobalApplication.getInstance().setShowedCloseToExpiry(true);

				Utilities.showAlert(this, null,
						getString(R.string.msg_close_expiry),
						getString(R.string.ok));
			}

			// The expired alert appears only when arriving from sign-in, and at most once per
			// flag.
			if (isFromSignIn && user.isExpired()) {
				if (!GlobalApplication.getInstance().isShowedExpiryDialog()) {
					Utilities.showAlert(this, null,
							getString(R.string.msg_expire),
							getString(R.string.ok));
					GlobalApplication.getInstance().setShowedExpiryDialog(true);
				}
			}

		}

		ImageLoader
				.getInstance()
				.displayImage(
						user.getAvatar(),
						aqBar.id(R.id.imgMeAvatar).getImageView(),
						GeneralUtil.getSmallDisplayOption(R.drawable.default_avatar),
						new ProgressLoadingListener(aqBar.id(
								R.id.progressLoading).getView()));

		aqBar.id(R.id.tvUserName).text(user.getNickname());
		// Ranking, tab host and pager are found through aq, the activity content, not the action
		// bar view.
		if (user.getRank() == null) {
			aq.id(R.id.tvRanking).invisible();
		} else {
			aq.id(R.id.tvRanking).visible().text(user.getFormattedRank());
		}

		tabHost = (TabHost) aq.id(android.R.id.tabhost).getView();
		// TabHost requires setup() before tabs are added when it is not hosted in a TabActivity.
		tabHost.setup();

		initDefaultTab();
		// The listener is attached after the tabs: adding the first tab selects it and fires the
		// listener, and pager is still null at that point.
		tabHost.setOnTabChangedListener(this);
		pager = (ViewPager) aq.id(R.id.viewpager).getView();
		// Order must match the tabs array: the user's wall list first, then their classifields in
		// ME mode.
		List<Fragment> fragments = new ArrayList<Fragment>();

		fragments.add(WallListFragment.newInstance(null, null, user.getUid(), null,
				user.getToken(), true));
		fragments.add(ClassifieldsListFragment.newInstance(null,
				user.getUid(), ClassifieldsListFragment.ME));

		adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		// catch the fish
		if (getIntent().hasExtra(CATCH_PARAM_DATA)) {
			CatchParam param = (CatchParam) getIntent().getSerializableExtra(
					CATCH_PARAM_DATA);
			if (param != null) {
				Wall newWallItem = new Wall();
				newWallItem.setLocalUrl(param.getPhoto());
				newWallItem.setAvatar(user.getAvatar());
				newWallItem
						.setCreateAt(Utilities.formatDate(new Date(),
								"yyyy-MM-dd HH:mm:ss zzz",
								TimeZone.getTimeZone("UTC")));
				newWallItem.setNickname(user.getNickname());
				newWallItem.setUploading(true);
				newWallItem.setToken(user.getToken());
				newWallItem.setLength(param.getLength());
				newWallItem.setFish(param.getFish());
				newWallItem.setCatch(true);

				// A database failure is only printed; the upload service is still started and the
				// extra still removed.
				try {
					getDatabaseHelper().getWallDao().create(newWallItem);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				UploadService.kickOffUpload(this);
				// Taken once: a rebuilt screen (the device turned) does not enter the catch again.
				getIntent().removeExtra(CATCH_PARAM_DATA);
			}
		}
	}

	protected int[] getTabs() {
		return tabs;
	}

	private void initDefaultTab() {
		int[] tabs = getTabs();
		// Each tab uses its title text as its tag, which is what tag is compared against.
		for (int i = 0; i < tabs.length; i++) {
			addTab(getString(tabs[i]));

			if (getString(tabs[i]).equals(tag))
				onTabChanged(getString(tabs[i]));
		}
	}

	protected void addTab(String tag) {
		View tabview = createTabView(tabHost.getContext(), tag);
		// Tab content is an empty zero-sized view; TabHost supplies only the indicators and the
		// ViewPager shows the pages.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(new TabFactory(this));
		tabSpec.setContent(new TabFactory(this));
		tabHost.addTab(tabSpec);
	}

	/**
	 * Produces blank placeholder content for every tab.
	 */
	class TabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// This and onTabChanged keep tab and page on the same index in both directions.
		tabHost.setCurrentTab(position);
	}

	@Override
	public void onTabChanged(String tabId) {
		int pos = tabHost.getCurrentTab();
		pager.setCurrentItem(pos);
	}

	private static View createTabView(final Context context, final String text) {
		View view = View.inflate(context, R.layout.layout_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tvTabTitle);
		tv.setText(text);
		return view;
	}

	private PopupWindow createNotificationPopup() {
		// Starts from the list cached in GlobalApplication; getNotification replaces its contents
		// later.
		notificationAdapter = new NotificationAdapter(getActivityContext(),
				GlobalApplication.getInstance().getNotifications());
		View layout = View.inflate(getActivityContext(),
				R.layout.popup_notification, null);
		View emptyView = layout.findViewById(R.id.llEmptyNotification);
		ListView lvOverflowMenu = (ListView) layout
				.findViewById(R.id.lvOverflowMenu);
		lvOverflowMenu.setEmptyView(emptyView);

		final View imgArrow = layout.findViewById(R.id.imgArrow);

		// update arrow position when render notification button
		aqBar.id(R.id.imgNotification).getView().getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// removeGlobalOnLayoutListener is the name before JELLY_BEAN;
						// removeOnGlobalLayoutListener exists from API 16.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							aqBar.id(R.id.imgNotification).getView()
									.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							aqBar.id(R.id.imgNotification).getView()
									.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}

						int[] iconPos = new int[2];
						aqBar.id(R.id.imgNotification).getView()
								.getLocationOnScreen(iconPos);

						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgArrow
								.getLayoutParams();
						// Left margin is the icon's screen x plus the arrow width: an icon at
						// x=600 and a 30 px arrow give a 630 px margin.
						params.setMargins(iconPos[0] + imgArrow.getWidth(), 0,
								0, 0);
						imgArrow.setLayoutParams(params);
					}
				});

		// get arrow height
		imgArrow.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// Read on the first layout, then the listener removes itself; onClick uses
						// this value for the popup's vertical offset.
						arrowHeight = imgArrow.getHeight();

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							imgArrow.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							imgArrow.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					}
				});

		lvOverflowMenu.setAdapter(notificationAdapter);
		lvOverflowMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (popup != null)
					popup.dismiss();

				aqBar.id(R.id.imgNotification).image(
						R.drawable.notification_icon);
				Notification notification = notificationAdapter
						.getItem(position);

				// Only notifications with a comment id open WallDetailActivity; any other tap just
				// closes the popup and clears the count.
				if (!TextUtils.isEmpty(notification.getCommentId())) {
					Intent intent = new Intent(getActivityContext(),
							WallDetailActivity.class);
					intent.putExtra("comment_id",
							notification.getCommentId());
					goToActivity(intent);
				}
				clearNotificationCount();
			}
		});

		// Focusable, so taps go to the popup. The background drawable lets touches outside it
		// dismiss it on older platforms.
		PopupWindow popupWindow = new PopupWindow(layout,
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				clearNotificationCount();

				aqBar.id(R.id.imgNotification).image(
						R.drawable.notification_icon);
			}
		});

		return popupWindow;
	}

	private void getNotification() {
		final UserInfo user = PreferenceHelper.getObject(this,
				"user_login", UserInfo.class);
		if (user != null) {
			getSpiceManager().execute(
					new GetNotifications(user.getToken()),
					new SimpleSpiceListener<NotificationListResult>() {
						@Override
						public void onRequestSuccess(
								NotificationListResult notifications) {

							// The global copy feeds the adapter next time the popup is built, and
							// this adapter is refilled at once when it exists.
							GlobalApplication.getInstance().setNotifications(
									notifications);

							if (notificationAdapter != null) {
								notificationAdapter.clear();
								notificationAdapter.addAll(notifications);
								notificationAdapter.notifyDataSetChanged();
							}
						}
					});
		}
	}

	private void clearNotificationCount() {
		final UserInfo user = PreferenceHelper.getObject(this,
				"user_login", UserInfo.class);

		if (user != null) {
			// The local count and launcher badge are reset only after the server accepts the
			// clear.
			getSpiceManager().execute(
					new ClearNotification(user.getToken()),
					new SimpleSpiceListener<BaseDomain>() {
						@Override
						public void onRequestSuccess(
								BaseDomain result) {

							GlobalApplication.getInstance()
									.setNotificationCount(0);

							ShortcutBadger.applyCount(getActivityContext(), 0);
							checkToShowNotification();
						}
					});
		}
	}
}
