/*
 * Robolectric tests that sign in with seeded accounts of different standing (signed out, free,
 * paid, close to expiry, expired), launch MainActivity and drive it the way a user would, then
 * read back screen text, popup rows, dialogs and started intents. Private helpers wrap the common
 * moves: pick opens the overflow menu and taps a row by its label, press taps a button on the
 * latest alert dialog, shown collects the screen text including list rows that are not laid out,
 * and started and assertStarted check the next launched activity. Steps that depend on server data
 * wait on a visible result instead of asserting at once.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrelix.shok.domain.Tournament;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.domain.Wall;
import com.pelrelix.shok.request.GetUserInfo;
import com.pelrelix.shok.request.PostComment;
import com.pelrelix.shok.request.SignIn;
import com.pelrelix.shok.request.SimpleSpiceListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The home shell (jobs J1-J10 except the upgrade payment J6), driven through its action bar,
 * overflow menu and popups, then the sign-in, free and expiry gates on catch, add and
 * notifications. Dexter's classes carry no stack map frames (the JVM refuses them); having
 * Robolectric instrument them rewrites them with frames.
 */
@Config(instrumentedPackages = "com.karumi.dexter")
public class MainActivityTest extends ShokTestBase {

	/**
	 * Every call starts a new MainActivity with no extras while application state persists, so a
	 * second call within one test acts as a return to the home screen in the same session.
	 */
	private MainActivity launch() throws Exception {
		return start(MainActivity.class, null);
	}

	/** What the screen shows, with every row of its lists (a list lays out only the rows that fit). */
	private static String shown(Activity activity) {
		// texts sees only the views that are laid out, so addRows appends every row each adapter
		// can draw; a row may then appear twice, which the contains checks tolerate.
		StringBuilder out = new StringBuilder(texts(activity.getWindow().getDecorView()));
		addRows(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void addRows(View view, StringBuilder out) {
		// Hidden subtrees are skipped, so a section that was switched to GONE does not leak its
		// rows into shown; j3 relies on this when it asserts that the wall text is absent.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A list with an adapter is read through that adapter and its laid-out children are not
		// walked. A list without an adapter falls through to the ViewGroup branch.
		if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
			out.append(rows((AbsListView) view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				addRows(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tvSelectedMenu)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// idle runs the work posted to the main looper, so the effects of the click are visible to
		// the next assertion.
		idle();
	}

	private String str(int id) {
		return app.getString(id);
	}

	/** The rows of a list, as its adapter draws them. */
	private static String rows(AbsListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row for each position,
			// whatever the list has recycled.
			out.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	private ListView popupList() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue("popup shown", popup != null && popup.isShowing());
		return (ListView) popup.getContentView().findViewById(R.id.lvOverflowMenu);
	}

	/** Opens the overflow menu (past its 100 ms debounce) and taps the row starting with the text. */
	private void pick(MainActivity activity, String item) {
		// Advances the main looper clock by 200 ms, twice the debounce, so a menu tap that follows
		// closely on an earlier one is not ignored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		click(activity, R.id.rlSelectedMenu);
		ListView list = popupList();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The label must be the row's whole first text: "Me" matches a row drawn as "Me\n2\n"
			// but not one whose first text only begins with "Me".
			if (texts(row).startsWith(item + "\n")) {
				list.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		fail("no menu row " + item + " in " + rows(list));
	}

	private static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/** The activity started most recently. */
	private static Intent started(Activity activity) {
		// The shadow removes the intent it returns, so a second call with no new launch gives
		// null; viewNamedAtLaunchOpensOnceNotOnEveryReturn relies on this.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertStarted(Class<?> cls, Intent intent) {
		assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	private static boolean composeShown(Activity activity) {
		View box = activity.findViewById(R.id.llPostcomment);
		// A layout without the compose box counts as not shown.
		return box != null && box.getVisibility() == View.VISIBLE;
	}

	private void waitForWall(final MainActivity activity) throws Exception {
		// This wall post's text is used as the sign that the wall has loaded.
		waitFor(() -> shown(activity).contains("Sunset session at the breakwall"));
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void j1LaunchShowsWallFromServerAndLoadsAdsAndUsers() throws Exception {
		final MainActivity activity = launch();
		waitForWall(activity);
		assertEquals("Wall", title(activity));
		String text = shown(activity);
		assertTrue(text, text.contains("First snapper of the season off the rocks at Manly!"));
		assertTrue(text, text.contains("Anyone know if the tailor are running at Bondi?"));
		// An empty dialogText means no dialog was shown at launch for a signed-out user.
		assertEquals("", dialogText());
		// Ads and the user list load apart from the wall, so the test waits for both before
		// counting them.
		waitFor(() -> GlobalApplication.getInstance().getAds() != null
				&& GlobalApplication.getInstance().getUserList() != null);
		assertEquals(2, GlobalApplication.getInstance().getAds().size());
		assertEquals(4, GlobalApplication.getInstance().getUserList().size());
	}

	@Test
	public void j2CloseToExpiryWarnsOncePerSessionAndOkOpensMe() throws Exception {
		// This account is close to expiry, so the launch shows the expiry warning.
		signIn("dan@shok.test", "dan12345");
		MainActivity activity = launch();
		assertTrue(dialogText(), dialogText().contains(str(R.string.msg_close_expiry)));
		press(DialogInterface.BUTTON_POSITIVE);
		assertStarted(MeActivity.class, started(activity));

		// A relaunch in the same session must not warn again.
		launch();
		assertEquals("", dialogText());
	}

	@Test
	public void viewNamedAtLaunchOpensOnceNotOnEveryReturn() throws Exception {
		signIn("ann@shok.test", "ann12345");
		// VIEW_KEY carries the me_icon drawable id to name the Me view to open at launch.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra(MainActivity.VIEW_KEY, R.drawable.me_icon)).setup();
		idle();
		assertStarted(MeActivity.class, started(home.get()));
		// pause then resume stands for coming back from MeActivity; the launch extra must not
		// start it a second time.
		home.pause().resume();
		idle();
		assertNull(started(home.get()));
	}

	/** A second home screen that closes stops its location updates and leaves the first one working. */
	@Test
	public void closedSecondInstanceStopsItsLocationUpdatesAndFirstStillSwitches() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The listener count is taken before the first screen pauses; if the count is equal after
		// the second screen's whole create-to-destroy cycle, neither screen changed the net set of
		// location listeners.
		int updates = shadowOf(gps).getLocationUpdateListeners().size();
		first.pause();
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		assertEquals(updates, shadowOf(gps).getLocationUpdateListeners().size());
		first.resume();
		// Picking a section after resume shows that the first screen still responds.
		pick(first.get(), "Classifieds");
		assertEquals("Classifieds", title(first.get()));
	}

	@Test
	public void j3MenuSwitchesSections() throws Exception {
		signIn("ann@shok.test", "ann12345");
		final MainActivity activity = launch();
		waitForWall(activity);

		pick(activity, "Classifieds");
		assertEquals("Classifieds", title(activity));
		String text = shown(activity);
		assertTrue(text, text.contains(str(R.string.closest)));
		assertFalse(text, text.contains("Sunset session"));
		// The notification bell is hidden on Classifieds.
		assertEquals(View.GONE, activity.findViewById(R.id.rlNotification).getVisibility());

		pick(activity, "Tournament");
		waitFor(() -> shown(activity).contains("Flathead"));
		// The Tournament section shows the prize link and hides add and search.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvPrize).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.imgAdd).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.imgSearch).getVisibility());

		pick(activity, "Wall");
		waitForWall(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.tvPrize).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlNotification).getVisibility());

		// The Me row carries the unread count (Bob's seeded like and comment), then opens the own profile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		click(activity, R.id.rlSelectedMenu);
		waitFor(() -> rows(popupList()).contains("Me\n2\n"));
		// The popup is dismissed so that pick can reopen the menu from a closed state.
		shadowOf(app).getLatestPopupWindow().dismiss();
		pick(activity, "Me");
		assertStarted(MeActivity.class, started(activity));
	}

	@Test
	public void j4SearchFiltersWallThenClassifieds() throws Exception {
		final MainActivity activity = launch();
		waitForWall(activity);
		final AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.txtSearch);

		click(activity, R.id.imgSearch);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.flSearch).getVisibility());
		// Search mode hides the menu title in favour of the search field.
		assertEquals(View.GONE, activity.findViewById(R.id.rlSelectedMenu).getVisibility());
		// Typing filters the user suggestions by nickname prefix, ignoring case.
		search.setText("b");
		// With the seeded users, the prefix "b" leaves exactly one suggestion.
		waitFor(() -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
		assertEquals("Bob", ((UserInfo) search.getAdapter().getItem(0)).getNickname());

		search.setText("snapper");
		// IME_ACTION_SEARCH submits the typed text as the wall query.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> !shown(activity).contains("Sunset session"));
		assertTrue(shown(activity).contains("First snapper of the season"));

		click(activity, R.id.tvCloseSearch);
		// Closing search clears the field and restores the menu, and the wall then shows
		// unfiltered posts again.
		assertEquals("", search.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSelectedMenu).getVisibility());
		waitForWall(activity);

		pick(activity, "Classifieds");
		click(activity, R.id.imgSearch);
		// The search pane first lists every classified, as it would long before a user has typed.
		waitFor(() -> shown(activity).contains("Shimano 4000 spin reel"));
		search.setText("boat");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The filter must both show the matching listing and drop the listing that does not match.
		waitFor(() -> shown(activity).contains("3.5 m aluminium boat with trailer")
				&& !shown(activity).contains("Shimano 4000 spin reel"));
	}

	@Test
	public void j5CatchAsPaidUserOpensCameraThenUploadCatch() throws Exception {
		// Camera permission is granted up front, so the Catch path is not stopped by a runtime
		// permission request.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		signIn("ann@shok.test", "ann12345");
		MainActivity activity = launch();

		pick(activity, "Catch");
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("camera not started; dialog: " + dialogText(), camera);
		assertStarted(CameraTakingActivity.class, camera.intent);
		assertTrue(camera.intent.getBooleanExtra("single_shot", false));

		String path = app.getCacheDir() + "/Photo_20240101_101010.jpg";
		// The camera result carries the path under "imagePath", and the home screen must pass it
		// on to the upload screen under "image_path".
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("imagePath", path));
		idle();
		Intent upload = started(activity);
		assertStarted(UploadCatchActivity.class, upload);
		assertEquals(path, upload.getStringExtra("image_path"));
	}

	@Test
	public void j7AddTogglesComposeOnWallAndOpensClassifiedForm() throws Exception {
		signIn("ann@shok.test", "ann12345");
		MainActivity activity = launch();
		waitForWall(activity);

		// On the wall, add toggles the compose box: a first tap opens it and a second tap closes
		// it.
		click(activity, R.id.imgAdd);
		assertTrue(composeShown(activity));
		click(activity, R.id.imgAdd);
		assertFalse(composeShown(activity));

		pick(activity, "Classifieds");
		click(activity, R.id.imgAdd);
		// On Classifieds, add opens the new-listing form instead.
		assertStarted(UploadClassifieldsActivity.class, started(activity));
	}

	@Test
	public void j8NotificationsPopupListsServerNotesAndClearsCount() throws Exception {
		// The free account's comment on a new post by the paid account adds a third notification
		// to the two seeded ones; these requests run synchronously on the test thread before
		// launch.
		UserInfo bob = new SignIn("bob@shok.test", "bob12345").loadDataFromNetwork();
		final UserInfo ann = signIn("ann@shok.test", "ann12345");
		Wall post = new PostComment(app, ann.getToken(), "Kingfish at dawn", null, null, null).loadDataFromNetwork();
		new PostComment(app, bob.getToken(), "Nice one!", post.getUid(), null, null).loadDataFromNetwork();

		final MainActivity activity = launch();
		final View badge = activity.findViewById(R.id.tvNumber);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// Bob's seeded like and comment on Ann's first post, and his new comment.
		assertEquals("3", ((TextView) badge).getText().toString());

		click(activity, R.id.imgHomeNotification);
		waitFor(() -> rows(popupList()).contains("Bob commented on your post"));
		assertTrue(rows(popupList()).contains("Bob liked your post"));
		// Opening the popup clears the badge; the request that follows confirms that the server
		// count is 0 as well.
		waitFor(() -> badge.getVisibility() == View.GONE);

		final UserInfo[] fresh = new UserInfo[1];
		// The request runs through the activity's request manager, and the one-element array lets
		// the listener hand the result back to the test.
		activity.getSpiceManager().execute(new GetUserInfo(ann.getUid()), new SimpleSpiceListener<UserInfo>() {
			@Override
			public void onRequestSuccess(UserInfo result) {
				fresh[0] = result;
			}
		});
		waitFor(() -> fresh[0] != null);
		assertEquals(0, fresh[0].getNotificationCount());

		// Tapping the newest note opens the post it is about.
		ListView list = popupList();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		Intent detail = started(activity);
		assertStarted(WallDetailActivity.class, detail);
		// comment_id carries the uid of the post the notification is about.
		assertEquals(post.getUid(), detail.getStringExtra("comment_id"));
	}

	@Test
	public void j9PrizeOpensRunningTournament() throws Exception {
		final MainActivity activity = launch();
		pick(activity, "Tournament");
		waitFor(() -> shown(activity).contains("Flathead"));

		click(activity, R.id.tvPrize);
		Intent detail = started(activity);
		assertStarted(TournamentDetailActivity.class, detail);
		// The prize link opens the tournament that is running, identified here by its name.
		assertEquals("Summer Snapper Classic",
				((Tournament) detail.getSerializableExtra("tournament_data")).getName());
	}

	@Test
	public void j10BackTwiceExitsAndResetsSessionWarnings() throws Exception {
		signIn("dan@shok.test", "dan12345");
		MainActivity activity = launch();
		assertTrue(dialogText().contains(str(R.string.msg_close_expiry)));
		// The expiry warning is dismissed so the back presses reach the activity.
		ShadowDialog.getLatestDialog().dismiss();

		activity.onBackPressed();
		// A first back press only shows the exit toast.
		assertEquals(str(R.string.msg_exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// A menu choice in between cancels the first press.
		pick(activity, "Wall");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// Two presses in a row with nothing in between finish the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// After the exit, a new launch warns again, so the once-per-session flag was reset.
		launch();
		assertTrue(dialogText(), dialogText().contains(str(R.string.msg_close_expiry)));
	}

	// ---------------------------------------------------------------- gates

	@Test
	public void signedOutUserIsAskedToSetUpAnAccount() throws Exception {
		// With the permission granted, only the account gate can stop the camera from starting.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		MainActivity activity = launch();

		click(activity, R.id.imgAdd);
		assertTrue(dialogText(), dialogText().contains(str(R.string.msg_account_req)));
		// The negative button dismisses the dialog without opening the compose box.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(composeShown(activity));

		click(activity, R.id.imgHomeNotification);
		assertTrue(dialogText(), dialogText().contains(str(R.string.msg_account_req_view_notification)));
		press(DialogInterface.BUTTON_NEGATIVE);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// After refusal, the notifications popup is either not created or not showing.
		assertTrue(popup == null || !popup.isShowing());

		pick(activity, "Catch");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(dialogText(), dialogText().contains(str(R.string.msg_account_req)));
		// "Set up account" leads to the Me view with Sign up and Sign in.
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button switches this same activity to the Me view; it does not start a new
		// one.
		assertEquals("Me", title(activity));
		String text = shown(activity);
		assertTrue(text, text.contains("Sign up") && text.contains("Sign in"));
	}

	@Test
	public void freeUserMayAddAndReadNotificationsButCatchNeedsPremium() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		signIn("bob@shok.test", "bob12345");
		MainActivity activity = launch();
		waitForWall(activity);

		pick(activity, "Catch");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		String dialog = dialogText();
		// A free account is offered an upgrade instead of the camera.
		assertTrue(dialog, dialog.contains(str(R.string.msg_premium_require)) && dialog.contains(str(R.string.upgrade)));
		press(DialogInterface.BUTTON_NEGATIVE);

		click(activity, R.id.imgAdd);
		assertTrue(composeShown(activity));
		click(activity, R.id.imgHomeNotification);
		// Free accounts read notifications without any dialog, and popupList asserts that the
		// popup is shown.
		assertEquals("", dialogText());
		popupList();
	}

	@Test
	public void expiredUserIsWarnedAndBlockedFromCatchAndAddButReadsNotifications() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		signIn("cat@shok.test", "cat12345");
		MainActivity activity = launch();
		waitForWall(activity);
		// An expired account is warned at launch, and again on each blocked action below.
		assertTrue(dialogText(), dialogText().contains(str(R.string.msg_expire)));
		press(DialogInterface.BUTTON_POSITIVE);

		pick(activity, "Catch");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(dialogText(), dialogText().contains(str(R.string.msg_expire)));
		press(DialogInterface.BUTTON_POSITIVE);

		click(activity, R.id.imgAdd);
		assertTrue(dialogText(), dialogText().contains(str(R.string.msg_expire)));
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(composeShown(activity));

		click(activity, R.id.imgHomeNotification);
		assertEquals("", dialogText());
		popupList();
	}
}
