/*
 * Hosts the app's main screen: a custom action bar with a menu dropdown, a search box, an add
 * button and a notifications popup, above a container whose fragment switchView swaps, using each
 * menu's image resource id as the key. Action-bar actions reach the fragments as EventBus events
 * (search, stop search, post comment, prize). The activity is registered on the bus only between
 * onResume and onPause. Spice requests fetch ads, users, user info and notifications, clear the
 * notification count and upgrade the account. Their results are cached in GlobalApplication and
 * under the "user_login" preference. A view named by the launch intent is recorded in init and
 * applied later in onPostResume.
 */
package com.pelrelix.shok;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrelix.shok.adapter.DropdownAdapter;
import com.pelrelix.shok.adapter.NotificationAdapter;
import com.pelrelix.shok.adapter.UserAdapter;
import com.pelrelix.shok.domain.BaseDomain;
import com.pelrelix.shok.domain.Notification;
import com.pelrelix.shok.domain.PaymentDetail;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.event.ClassifiedSearchData;
import com.pelrelix.shok.event.PrizeClick;
import com.pelrelix.shok.event.RefreshNotification;
import com.pelrelix.shok.event.SearchData;
import com.pelrelix.shok.event.ShowPostComment;
import com.pelrelix.shok.event.ShowSearch;
import com.pelrelix.shok.event.StopSearch;
import com.pelrelix.shok.fragment.CatchFragment;
import com.pelrelix.shok.fragment.ClassifieldsFragment;
import com.pelrelix.shok.fragment.HomeFragment;
import com.pelrelix.shok.fragment.MeFragment;
import com.pelrelix.shok.fragment.TournamentFragment;
import com.pelrelix.shok.parsedata.AdList;
import com.pelrelix.shok.parsedata.NotificationListResult;
import com.pelrelix.shok.parsedata.UserListResult;
import com.pelrelix.shok.request.ClearNotification;
import com.pelrelix.shok.request.GetAd;
import com.pelrelix.shok.request.GetNotifications;
import com.pelrelix.shok.request.GetUserInfo;
import com.pelrelix.shok.request.GetUsers;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.shok.request.UpgradeAccount;
import com.pelrelix.shok.util.GCMHelper;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.util.PaymentUtil;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.shok.widget.MenuItem;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.DebouncedOnClickListener;
import com.pelrelix.widget.ExAQuery;
import com.google.android.gms.location.LocationRequest;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.octo.android.robospice.persistence.exception.SpiceException;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;

import roboguice.util.temp.Ln;

/**
 * Listens for the search field's IME actions and implements the wall callbacks (switchView,
 * closeSearchBox, hideComment, showHideActionButton).
 */
public class MainActivity extends BaseActivity implements TextView.OnEditorActionListener, IWallConstractor {

    /**
     * Key used both as the launch-intent extra and as the saved-state entry. It holds the menu
     * image id of the view to show.
     */
    public static final String VIEW_KEY = "view";
    /**
     * Request code for the camera screen. onActivityResult matches it to open the upload screen
     * with the captured image.
     */
    private static final int VIEW_CATCH_REQUEST = 213;
    private ExAQuery aqBar;
    private FragmentManager fragmentManager;
    /**
     * The image id of the selected menu. Each menu's image id doubles as its view key, and
     * switchView switches on those ids.
     */
    private int currentMenuImage = 0;
    /**
     * Flips between the add and close icons only while the wall is selected. hideComment resets it
     * to add on every view switch.
     */
    private int addIcon = R.drawable.add_icon;
    /**
     * Filled once in createOverflowPopup from three parallel resource arrays. switchView searches
     * it for the label and hover icon of the chosen view.
     */
    private List<MenuItem> menus = new ArrayList<>();
    /**
     * Receives each menu image id in menu order. It is created in getActionBarView just before
     * createOverflowPopup appends to it.
     */
    private List<Integer> viewDirectory;
    /**
     * Set in init when the launch intent names a view, and cleared once onPostResume has applied
     * it.
     */
    private boolean shouldSwitchView;
    /**
     * Double-back exit flag. The first back press sets it, and picking a menu item clears it, so
     * the next back press warns again.
     */
    private boolean shouldExit;
    private DropdownAdapter adapter;
    private UserAdapter userAdapter;
    private PopupWindow popupOverflow;
    private PopupWindow popupNotification;
    private NotificationAdapter notificationAdapter;
    private GCMHelper gcmHelper;
    /**
     * Measured height of the notification popup's arrow. It stays 0 until that arrow is laid out,
     * and the icon click then falls back to a 28 pixel offset.
     */
    private int arrowHeight;
    /**
     * Subscription to location updates. Both onDestroy and the exit path in onBackPressed dispose
     * it.
     */
    private Disposable locationDisposable;

    @Override
    int layoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected View getActionBarView() {
        viewDirectory = new ArrayList<>();
        View actionView = getLayoutInflater().inflate(R.layout.actionbar_main, null);
        aqBar = new ExAQuery(actionView);
        popupOverflow = createOverflowPopup();
        // The 100 ms debounce stops a quick double tap from opening the dropdown and closing it
        // again at once.
        aqBar.id(R.id.rlSelectedMenu).clicked(new DebouncedOnClickListener(100) {
            @Override
            public void onDebouncedClick(View v) {
                if (popupOverflow.isShowing()) {
                    popupOverflow.dismiss();
                } else {
                    // Redraws the dropdown rows at once, then starts a fresh fetch whose success
                    // redraws them again with the updated count.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    getNotifications();

                    popupOverflow.showAsDropDown(v);
                }
            }
        });

        aqBar.id(R.id.imgAdd).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No stored user opens the set-up-account dialog, and an expired user gets an
                // alert. Otherwise the icon may toggle, and ShowPostComment is posted on every
                // view.
                UserInfo user = PreferenceHelper.getObject(getActivityContext(), "user_login", UserInfo.class);
                if (user == null) {
                    showRequireAccountDialog(R.string.msg_account_req);
                } else if (user.isExpired()) {
                    Utilities.showAlert(getActivityContext(), null, getString(R.string.msg_expire), getString(R.string.ok));
                } else {
                    // Only the wall flips the icon between add and close. On other views addIcon
                    // stays at add, but the event is still posted.
                    if (currentMenuImage == R.drawable.wall_icon) {
                        if (addIcon == R.drawable.add_icon) {
                            addIcon = R.drawable.close_icon;
                        } else {
                            addIcon = R.drawable.add_icon;
                        }
                    }
                    aqBar.id(R.id.imgAdd).image(addIcon);
                    EventBus.getDefault().post(new ShowPostComment());
                }
            }
        });
        // The change handler is named by the string "textChanged", so renaming that method breaks
        // the link. Editor actions go to onEditorAction.
        aqBar.id(R.id.txtSearch).textChanged(this, "textChanged").getEditText().setOnEditorActionListener(this);
        // Enters search mode: it hides the menu title, add button and notification area, shows the
        // search frame and close label, then posts ShowSearch.
        aqBar.id(R.id.imgSearch).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aqBar.id(R.id.rlSelectedMenu).visibility(View.GONE);
                aqBar.id(R.id.txtSearch).focus();
                aqBar.id(R.id.flSearch).visibility(View.VISIBLE);
                aqBar.id(R.id.tvCloseSearch).visible();
                aqBar.id(R.id.imgAdd).visibility(View.GONE);
                aqBar.id(R.id.rlNotification).visibility(View.GONE);
                EventBus.getDefault().post(new ShowSearch());
                Utilities.showSoftKeyboard(MainActivity.this, aqBar.id(R.id.txtSearch).getView());
            }
        });

        // Picking an autocomplete suggestion always posts SearchData. Unlike onEditorAction, this
        // does not depend on the current view.
        aqBar.id(R.id.txtSearch).getAutoCompleteTextView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String searchKey = aqBar.id(R.id.txtSearch).getText().toString();
                if (!TextUtils.isEmpty(searchKey)) {
                    EventBus.getDefault().post(new SearchData(searchKey));
                }
                Utilities.hideSoftKeyboard(MainActivity.this);
            }
        });

        aqBar.id(R.id.tvCloseSearch).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchBox();
            }
        });

        aqBar.id(R.id.imgDelSearch).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aqBar.id(R.id.txtSearch).clear();
            }
        });

        aqBar.id(R.id.tvPrize).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new PrizeClick());
            }
        });

        popupNotification = createNotificationPopup();
        aqBar.id(R.id.imgHomeNotification).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the presence of the key is checked here, not whether the stored user has
                // expired.
                if (!PreferenceHelper.hasKey(getActivityContext(), "user_login")) {
                    showRequireAccountDialog(R.string.msg_account_req_view_notification);
                } else {
                    try {
                        if (popupNotification.isShowing()) {
                            popupNotification.dismiss();
                            aqBar.id(R.id.imgHomeNotification).image(R.drawable.notification_icon);
                        } else {
                            // Opening the popup clears the server-side count first. The fetch that
                            // follows refills the list, and the dismiss listener clears the count
                            // again.
                            clearNotificationCount();
                            aqBar.id(R.id.imgHomeNotification).image(R.drawable.notification_icon_selected);
                            // The negative y offset pulls the popup up by the arrow's height so
                            // the arrow overlaps the bar. For example, a 40 px arrow gives -40,
                            // and an unmeasured one gives -28.
                            popupNotification.showAsDropDown(aqBar.id(R.id.llRoot).getView(), 0, arrowHeight == 0 ? -28 : -arrowHeight);
                            getNotifications();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        return actionView;
    }

    protected PopupWindow createOverflowPopup() {
        // The image, hover and text arrays are read by the same index i. The text array must be at
        // least as long as the image array, and a missing resource id reads as 0.
        final TypedArray menuArr = getResources().obtainTypedArray(R.array.main_menu_image);
        TypedArray menuHoverArr = getResources().obtainTypedArray(R.array.main_menu_image_hover);
        String[] menuStringArr = getResources().getStringArray(R.array.main_menu_text);
        for (int i = 0; i < menuArr.length(); i++) {
            MenuItem item = new MenuItem(menuArr.getResourceId(i, 0), menuHoverArr.getResourceId(i, 0), menuStringArr[i]);
            menus.add(item);
            viewDirectory.add(menuArr.getResourceId(i, 0));
        }
        // The TypedArrays are recycled once every id has been copied into menus.
        menuArr.recycle();
        menuHoverArr.recycle();
        adapter = new DropdownAdapter(this, menus);

        View layout = View.inflate(getActivityContext(), R.layout.popup_overflow, null);
        ListView lvOverflowMenu = (ListView) layout.findViewById(R.id.lvOverflowMenu);
        lvOverflowMenu.setAdapter(adapter);

        // Selecting an item dismisses the popup, resets the back-press flag and switches to the
        // view keyed by that item's image id.
        lvOverflowMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (popupOverflow != null) {
                    popupOverflow.dismiss();
                }
                shouldExit = false;
                switchView(adapter.getItem(position).getImage());
            }
        });

        // The popup is focusable and has a background drawable so that taps outside it can dismiss
        // it.
        final PopupWindow popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        return popupWindow;
    }

    @Override
    public void closeSearchBox() {
        aqBar.id(R.id.rlSelectedMenu).visibility(View.VISIBLE);
        aqBar.id(R.id.flSearch).visibility(View.GONE);
        aqBar.id(R.id.tvCloseSearch).visibility(View.GONE);
        aqBar.id(R.id.imgAdd).visibility(View.VISIBLE);
        aqBar.id(R.id.rlNotification).visibility(currentMenuImage == R.drawable.wall_icon ? View.VISIBLE : View.GONE);
        EventBus.getDefault().post(new StopSearch());
        aqBar.id(R.id.txtSearch).clear();
        Utilities.hideSoftKeyboard(MainActivity.this);
    }

    /**
     * Called on each edit of the search field. It toggles the delete icon and filters user
     * suggestions, but only once GetUsers has created userAdapter.
     */
    public void textChanged(CharSequence str, int start, int before, int count) {
        if (aqBar.id(R.id.txtSearch).isEmptyText()) {
            aqBar.id(R.id.imgDelSearch).invisible();
        } else {
            aqBar.id(R.id.imgDelSearch).visible();
        }
        if (userAdapter != null) {
            userAdapter.getFilter().filter(str);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This registration pairs with the unregister in onPause, so RefreshNotification events
        // reach this screen only while it is in the foreground.
        EventBus.getDefault().register(this);

        // Each instance keeps its own manager; it is fetched again if nothing has set it.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        // Relies on init having created gcmHelper before the first resume.
        gcmHelper.checkPlayServices();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void init(Bundle savedInstanceState) {
        fragmentManager = getSupportFragmentManager();
        shouldExit = false;
        gcmHelper = new GCMHelper(this, "YOUR_GCM_SENDER_ID");
        gcmHelper.setup();

        shouldSwitchView = false;
        // A requested view is only recorded here and switched to in onPostResume. Without one, the
        // wall is shown at once.
        if (getIntent().hasExtra(VIEW_KEY)) {
            currentMenuImage = getIntent().getIntExtra(VIEW_KEY, R.drawable.wall_icon);
            shouldSwitchView = true;
        } else {
            switchView(R.drawable.wall_icon);
        }
        UploadService.kickOffUpload(this);

        // Asks for high-accuracy fixes every 70 * 1000 = 70,000 ms.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(70 * 1000);
        ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(getActivityContext());
        locationDisposable = locationProvider.getUpdatedLocation(locationRequest)
                .subscribe(new Consumer<Location>() {
                    @Override
                    public void accept(Location location) throws Exception {
                        // A null location skips the log line but is still passed to
                        // setLocationInfo.
                        if (location != null) {
                            Ln.d("location update [%f %f]", location.getLatitude(), location.getLongitude());
                        }
                        GlobalApplication.getInstance().setLocationInfo(location);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });

        checkToShowExpiryDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationDisposable.dispose();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the selected view id, which onRestoreInstanceState reapplies through switchView,
        // defaulting to the wall.
        outState.putInt(VIEW_KEY, currentMenuImage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentMenuImage = savedInstanceState.getInt(VIEW_KEY, R.drawable.wall_icon);
        switchView(currentMenuImage);
    }

    @Override
    public void switchView(int menuImage) {
        hideComment();
        Utilities.hideSoftKeyboard(this);

        Fragment f = null;
        boolean shouldShowActionButtons = true;

        aq.id(R.id.tvPrize).visibility(View.GONE);

        // Cases match the ids in main_menu_image. An id with no case still becomes
        // currentMenuImage but leaves the shown fragment unchanged.
        switch (menuImage) {
            // Every branch returns before currentMenuImage is set, so the selected menu, action
            // buttons and search threshold keep their previous state. After the checks pass, the
            // camera activity is opened once permission is granted.
            case R.drawable.catch_icon:
                // Checked in order: no stored user, free account, expired account. Each stops with
                // a dialog, and only a paid, unexpired user reaches the camera.
                UserInfo user = PreferenceHelper.getObject(this, "user_login", UserInfo.class);
                if (user == null) {
                    showRequireAccountDialog(R.string.msg_account_req);
                    return;
                } else if (user.isFree()) {
                    showRequirePremiumAccountDialog();
                    return;
                } else if (user.isExpired()) {
                    Utilities.showAlert(this, null, getString(R.string.msg_expire), getString(R.string.ok));
                    return;
                } else {

                    f = new CatchFragment();
                    showCameraWithPermissionCheck();
                    return;
                }

            case R.drawable.classifiled_icon:
                f = new ClassifieldsFragment();
                break;

            // A logged-out user gets MeFragment in place. A logged-in user opens MeActivity and
            // returns, so the current view stays selected.
            case R.drawable.me_icon:
                shouldShowActionButtons = false;
                if (!PreferenceHelper.hasKey(this, "user_login")) {
                    f = new MeFragment();
                } else {
                    goToActivity(MeActivity.class);
                    return;
                }
                break;

            case R.drawable.tournament_icon:
                f = new TournamentFragment();
                shouldShowActionButtons = false;
                // The tournament view is the only one that shows the prize label again after it
                // was hidden above.
                aq.id(R.id.tvPrize).visibility(View.VISIBLE);
                break;

            case R.drawable.wall_icon:
                f = new HomeFragment();
                break;

            default:
                break;
        }
        // Must be set before showHideActionButton, which reads it to decide whether the
        // notification area shows.
        currentMenuImage = menuImage;

        if (f != null) {
            fragmentManager.beginTransaction().replace(R.id.container, f).commit();
        }

        // Updates the title text and the highlighted icon from the first matching menu. An id
        // missing from the menu leaves the old title.
        for (MenuItem menu : menus) {
            if (menu.getImage() == menuImage) {
                aqBar.id(R.id.tvSelectedMenu).text(menu.getText());
                aqBar.id(R.id.imgSelectedMenu).image(menu.getImageHover());
                break;
            }
        }

        showHideActionButton(shouldShowActionButtons);

        // On the wall, suggestions appear after one typed character. Elsewhere, a threshold of
        // Integer.MAX_VALUE keeps the dropdown from ever opening.
        if (currentMenuImage == R.drawable.wall_icon) {
            aqBar.id(R.id.txtSearch).getAutoCompleteTextView().setThreshold(1);
        } else {
            aqBar.id(R.id.txtSearch).getAutoCompleteTextView().setThreshold(Integer.MAX_VALUE);
        }
    }

    private void showCameraWithPermissionCheck() {
        // Requests the camera permission. Once granted, it opens the camera screen for a single
        // shot, and the result returns under VIEW_CATCH_REQUEST.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(getActivityContext(), CameraTakingActivity.class);
                        intent.putExtra("single_shot", true);
                        goToActivityForResult(intent, VIEW_CATCH_REQUEST);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Utilities.showAlert(getActivityContext(), null, getString(R.string.msg_permission_camera), getString(R.string.ok));
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues the request without showing any rationale of its own.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * The positive button switches to me_icon. Because this dialog appears when no user is stored,
     * that shows MeFragment in place.
     */
    private void showRequireAccountDialog(int message) {
        Utilities.showDialog(this, null, getString(message), null, getString(R.string.set_up_acc), getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switchView(R.drawable.me_icon);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void showRequirePremiumAccountDialog() {
        // The positive button starts a payment under request code 123, which onActivityResult
        // matches to read the returned token.
        Utilities.showDialog(this, null, getString(R.string.msg_premium_require), null, getString(R.string.upgrade), getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PaymentDetail payment = new PaymentDetail(34.95f, "SHOK", "AUD");
                PaymentUtil.doPayment(getActivityContext(), payment, 123, false);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The view named by the launch intent is applied once.
        if (shouldSwitchView) {
            shouldSwitchView = false;
            switchView(currentMenuImage);
        }
    }

    @Override
    public void onBackPressed() {
        // Press back, then pick a menu item, then press back again: the toast shows again, because
        // the menu pick reset the flag.
        if (!shouldExit) {
            shouldExit = true;
            Utilities.showToast(getApplicationContext(), R.string.msg_exit_app);
        } else {
            shouldExit = false;
            // Clearing these process-wide flags lets the expiry dialogs and the user list load
            // again on the next launch within the same process.
            GlobalApplication.getInstance().setShowedCloseToExpiry(false);
            GlobalApplication.getInstance().setShowedExpiryDialog(false);
            GlobalApplication.getInstance().setUserList(null);
            // release resources

            locationDisposable.dispose();

            finish();
        }
    }

    @Override
    protected void onActivityResult(int request, int resultCode, Intent data) {
        // Copies the camera's "imagePath" extra into the "image_path" extra of the upload screen.
        // A camera result still falls through to the else branch below, so super also receives it.
        if (request == VIEW_CATCH_REQUEST && resultCode == RESULT_OK && data != null && data.hasExtra("imagePath")) {
            Intent intent = new Intent(MainActivity.this, UploadCatchActivity.class);
            intent.putExtra("image_path", data.getStringExtra("imagePath"));
            goToActivity(intent);
        }

        // If both token extras are present, the first one checked wins. Each token is stored
        // before the upgrade request and removed only after the upgrade succeeds.
        if (123 == request && resultCode == RESULT_OK && data != null) {
            String paypalToken = null, stripeToken = null;
            if (data.hasExtra("paypal_token")) {
                paypalToken = data.getStringExtra("paypal_token");
                PreferenceHelper.storeString(MainActivity.this, "paypal_transaction_token", paypalToken);
            } else if (data.hasExtra("stripe_token")) {
                stripeToken = data.getStringExtra("stripe_token");
                PreferenceHelper.storeString(MainActivity.this, "stripe_transaction_token", stripeToken);
            }

            if (paypalToken != null || stripeToken != null) {
                upgradeAccount(paypalToken, stripeToken);
            }
        } else {
            super.onActivityResult(request, resultCode, data);
        }
    }

    /**
     * Sends nothing when no user is stored. It passes the stored user's token along with whichever
     * payment token was returned.
     */
    private void upgradeAccount(String paypalToken, String stripeToken) {
        UserInfo user = PreferenceHelper.getObject(getActivityContext(), "user_login", UserInfo.class);
        if (user != null) {
            getSpiceManager().execute(new UpgradeAccount(user.getToken(), paypalToken, stripeToken), new SimpleSpiceListener<UserInfo>() {
                @Override
                public void onRequestSuccess(UserInfo result) {
                    // A String error is shown verbatim, and any other error type gets the generic
                    // failure message.
                    if (result.getError() != null) {
                        if (result.getError() instanceof String) {
                            Utilities.showAlert(getActivityContext(), null, String.valueOf(result.getError()), getString(R.string.ok));
                        } else {
                            Utilities.showAlert(getActivityContext(), null, getString(R.string.msg_upgrade_failed), getString(R.string.ok));
                        }
                    } else {
                        // On success, it drops both stored payment tokens and replaces the stored
                        // user with the upgraded one from the server.
                        PreferenceHelper.removeData(getActivityContext(), "paypal_transaction_token");
                        PreferenceHelper.removeData(getActivityContext(), "stripe_transaction_token");
                        PreferenceHelper.storeObject(getActivityContext(), "user_login", result);

                        // Waits 1000 ms before the success alert. Pressing OK retries the catch
                        // view, which now passes the premium check.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Utilities.showAlert(getActivityContext(), null, getString(R.string.msg_upgrade_success), getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switchView(R.drawable.catch_icon);
                                    }
                                });
                            }
                        }, 1000);
                    }
                }

                @Override
                public void onRequestFailure(SpiceException ex) {
                    Utilities.showAlert(getActivityContext(), null, getString(R.string.msg_upgrade_failed), getString(R.string.ok));
                }
            });
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            String searchKey = aqBar.id(R.id.txtSearch).getText().toString();
            if (!TextUtils.isEmpty(searchKey)) {
                if (currentMenuImage == R.drawable.wall_icon) {
                    EventBus.getDefault().post(new SearchData(searchKey));
                } else {
                    EventBus.getDefault().post(new ClassifiedSearchData(searchKey));
                }
            }
            Utilities.hideSoftKeyboard(MainActivity.this);
            handled = true;
        }
        return handled;
    }

    @Override
    public void hideComment() {
        addIcon = R.drawable.add_icon;
        aqBar.id(R.id.imgAdd).image(addIcon);
    }

    @Override
    public void showHideActionButton(boolean isShowing) {
        aq.id(R.id.imgSearch).visibility(isShowing ? View.VISIBLE : View.GONE);
        aq.id(R.id.imgAdd).visibility(isShowing ? View.VISIBLE : View.GONE);
        aq.id(R.id.rlNotification).visibility(isShowing && R.drawable.wall_icon == currentMenuImage ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Ads are cached under the class name for 30 * 60 * 1000 = 1,800,000 ms, so a restart
        // within half an hour can reuse the last result.
        getSpiceManager().execute(new GetAd(), GetAd.class.getSimpleName(), 30 * 60 * 1000, new SimpleSpiceListener<AdList>() {
            @Override
            public void onRequestSuccess(AdList result) {
                GlobalApplication.getInstance().setAds(result);
            }
        });

        // Users are fetched only until userAdapter exists, with a 600,000 ms cache. Success also
        // attaches the adapter to the search field's autocomplete.
        if (userAdapter == null) {
            getSpiceManager().execute(new GetUsers(null), GetUsers.class.getSimpleName(), 10 * 60 * 1000, new SimpleSpiceListener<UserListResult>() {
                @Override
                public void onRequestSuccess(UserListResult userInfos) {
                    GlobalApplication.getInstance().setUserList(userInfos);
                    userAdapter = new UserAdapter(getActivityContext(), userInfos);
                    aqBar.id(R.id.txtSearch).autoCompleteAdapter(userAdapter);
                }
            });
        }
        getNotifications();
    }

    /**
     * Starts two independent requests for the stored user. One refreshes the user and the unread
     * count; the other replaces the notification list. Nothing runs when no user is stored.
     */
    private void getNotifications() {
        UserInfo user = PreferenceHelper.getObject(this, "user_login", UserInfo.class);

        if (user != null) {
            getSpiceManager().execute(new GetUserInfo(user.getUid()), new SimpleSpiceListener<UserInfo>() {
                @Override
                public void onRequestSuccess(UserInfo userInfo) {
                    // The refreshed user overwrites the stored one, so later premium and expiry
                    // checks see server-side changes.
                    PreferenceHelper.storeObject(getActivityContext(), "user_login", userInfo);
                    GlobalApplication.getInstance().setNotificationCount(userInfo.getNotificationCount());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    int count = userInfo.getNotificationCount();

                    // Mirrors the unread count on the launcher icon. checkToShowNotification then
                    // shows or hides the number in the bar.
                    ShortcutBadger.applyCount(getActivityContext(), count);

                    checkToShowNotification();
                }
            });

            getSpiceManager().execute(new GetNotifications(user.getToken()), new SimpleSpiceListener<NotificationListResult>() {
                @Override
                public void onRequestSuccess(NotificationListResult notifications) {
                    GlobalApplication.getInstance().setNotifications(notifications);
                    if (notificationAdapter != null) {
                        // Replaces the list contents rather than appending, so repeated fetches do
                        // not duplicate rows.
                        notificationAdapter.clear();
                        notificationAdapter.addAll(notifications);
                        notificationAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Shows the near-expiry alert when 1 to 7 days remain, or the expired alert otherwise. Each
     * alert shows at most once per process, until onBackPressed's exit path clears the flags.
     */
    private void checkToShowExpiryDialog() {
        UserInfo user = PreferenceHelper.getObject(this, "user_login", UserInfo.class);
        if (user != null && !TextUtils.isEmpty(user.getExpiry())) {
            int daysExpire = GeneralUtil.getUserExpiryDays(user.getExpiry());
            // For example, 3 days left shows the near-expiry alert, whose OK switches to me_icon.
            // A result of 0 or below falls through to the isExpired check.
            if (!GlobalApplication.getInstance().isShowedCloseToExpiry() && daysExpire <= 7 && daysExpire > 0) {
                GlobalApplication.getInstance().setShowedCloseToExpiry(true);
                Utilities.showAlert(this, null, getString(R.string.msg_close_expiry), getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switchView(R.drawable.me_icon);
                    }
                });
            } else if (user.isExpired() && !GlobalApplication.getInstance().isShowedExpiryDialog()) {
                GlobalApplication.getInstance().setShowedExpiryDialog(true);
                Utilities.showAlert(this, null, getString(R.string.msg_expire), getString(R.string.ok));
            }
        }
    }

    /**
     * EventBus calls this on the main thread for each RefreshNotification posted while the screen
     * is resumed.
     */
    public void onEventMainThread(RefreshNotification event) {
        getNotifications();
    }

    /**
     * An empty count string hides the badge. Otherwise the badge shows that text.
     */
    private void checkToShowNotification() {
        String notificationCount = GlobalApplication.getInstance().getNotificationCountString();
        if (!TextUtils.isEmpty(notificationCount)) {
            aqBar.id(R.id.tvNumber).visible().text(notificationCount);
        } else {
            aqBar.id(R.id.tvNumber).gone();
        }
    }

    private PopupWindow createNotificationPopup() {
        // The adapter starts from the notifications cached in GlobalApplication. getNotifications
        // later replaces its contents.
        notificationAdapter = new NotificationAdapter(getActivityContext(), GlobalApplication.getInstance().getNotifications());

        View layout = View.inflate(getActivityContext(), R.layout.popup_notification, null);
        final View emptyView = layout.findViewById(R.id.llEmptyNotification);
        ListView lvOverflowMenu = (ListView) layout.findViewById(R.id.lvOverflowMenu);
        lvOverflowMenu.setEmptyView(emptyView);
        final View imgArrow = layout.findViewById(R.id.imgArrow);

        //get the view's location after it's expanded
        aqBar.id(R.id.imgHomeNotification).getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    aqBar.id(R.id.imgHomeNotification).getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    aqBar.id(R.id.imgHomeNotification).getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int[] iconPos = new int[2];
                aqBar.id(R.id.imgHomeNotification).getView().getLocationOnScreen(iconPos);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgArrow.getLayoutParams();
                // Left margin = icon x + arrow width. For example, an icon at x=900 with a 30 px
                // arrow gives a 930 px margin.
                params.setMargins(iconPos[0] + imgArrow.getWidth(), 0, 0, 0);
                imgArrow.setLayoutParams(params);

            }
        });

        //remember the arrow height once it is laid out
        imgArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                arrowHeight = imgArrow.getHeight();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imgArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imgArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        lvOverflowMenu.setAdapter(notificationAdapter);
        // A tap dismisses the popup, resets the bell icon and, when the notification has a comment
        // id, opens that comment's detail screen.
        lvOverflowMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (popupNotification != null) {
                    popupNotification.dismiss();
                }

                aqBar.id(R.id.imgHomeNotification).image(R.drawable.notification_icon);

                final Notification notification = notificationAdapter.getItem(position);
                if (!TextUtils.isEmpty(notification.getCommentId())) {
                    Intent intent = new Intent(getActivityContext(), WallDetailActivity.class);
                    intent.putExtra("comment_id", notification.getCommentId());
                    goToActivity(intent);
                }
                clearNotificationCount();
            }
        });

        // Full-width and focusable, with a background drawable so that outside taps dismiss it.
        final PopupWindow popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        // Every dismissal, whether from an outside tap, an item tap or the bell toggle, clears the
        // count and resets the bell icon.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                clearNotificationCount();
                aqBar.id(R.id.imgHomeNotification).image(R.drawable.notification_icon);
            }
        });
        return popupWindow;
    }

    /**
     * Asks the server to clear the count for the stored user. Only on success are the local count
     * and launcher badge set to 0 and the bar number hidden.
     */
    private void clearNotificationCount() {
        UserInfo user = PreferenceHelper.getObject(this, "user_login", UserInfo.class);
        if (user != null) {
            getSpiceManager().execute(new ClearNotification(user.getToken()), new SimpleSpiceListener<BaseDomain>() {
                @Override
                public void onRequestSuccess(BaseDomain result) {
                    GlobalApplication.getInstance().setNotificationCount(0);
                    ShortcutBadger.applyCount(getActivityContext(), 0);
                    checkToShowNotification();
                }
            });
        }
    }
}
