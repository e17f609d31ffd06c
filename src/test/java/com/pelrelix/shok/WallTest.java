/*
 * Robolectric tests of the main screen's wall tab, plus the helpers that WallDetailTest imports
 * statically. Server setup goes through the app's own request classes (SignIn, PostComment,
 * DeleteWall) called directly. Reading the feed goes through items, shape and at, which work on
 * adapter positions, and row, which scrolls a position on screen and returns its view because a
 * ListView has children only for visible rows. Tests seed the server, open MainActivity with show,
 * wait for the feed to fill, then act on rows. Notification and like checks compare values read
 * before and after, so earlier tests do not change their outcome.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrelix.shok.adapter.WallFeedAdapter;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.domain.Wall;
import com.pelrelix.shok.request.DeleteWall;
import com.pelrelix.shok.request.PostComment;
import com.pelrelix.shok.request.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class WallTest extends ShokTestBase {

	/** Starts the activity with its window focused, as on a device. */
	static <T extends Activity> T show(Class<T> cls, Intent intent) throws Exception {
		// setup() takes the activity through create, start, resume and visible. Window focus is
		// then set, and frames() lets the looper lay it out before the caller reads views.
		T activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
		frames();
		return activity;
	}

	/** Lets the main looper run its frames (layout, scrolling) for 100 ms of clock time. */
	static void frames() {
		// idleFor advances the paused main looper's clock by 100 ms and runs every message due in
		// that span, including posted layout and scroll work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static UserInfo login(String name) throws Exception {
		// Calls SignIn directly. Tests use the returned UserInfo for its token, uid or
		// notification count, and calling it again reads a fresh count.
		return new SignIn(name + "@shok.test", name + "12345").loadDataFromNetwork();
	}

	static Wall post(String token, String message, String parentId) throws Exception {
		// A null parentId makes a top-level post, and a post uid makes a comment on that post, as
		// WallDetailTest uses it.
		return new PostComment(RuntimeEnvironment.getApplication(), token, message, parentId, null, null).loadDataFromNetwork();
	}

	static ListView wall(Activity activity) {
		// The layout holds a PullToRefreshListView. The inner ListView carries the adapter and the
		// row views.
		return ((PullToRefreshListView) activity.findViewById(R.id.lvWall)).getRefreshableView();
	}

	/** The rows of the list (posts and ads), without the pull-to-refresh header and footer. */
	static List<Wall> items(ListView list) {
		List<Wall> out = new ArrayList<Wall>();
		// The null-adapter check lets callers poll before the feed is attached. Reading through
		// getAdapter() includes the header and footer positions, which the instanceof test filters
		// out.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Wall) {
				out.add((Wall) list.getAdapter().getItem(i));
			}
		}
		return out;
	}

	/** P for a post, A for an ad, in list order. */
	static String shape(ListView list) {
		StringBuilder out = new StringBuilder();
		for (Wall w : items(list)) {
			out.append(w.isAd() ? 'A' : 'P');
		}
		return out.toString();
	}

	/** The list position of the post whose message contains the text, or -1. */
	static int at(ListView list, String text) {
		// Returns adapter positions, header included, so the result can go straight to row or
		// performItemClick. Posts with a null message are skipped rather than throwing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof Wall && ((Wall) o).getMessage() != null && ((Wall) o).getMessage().contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Scrolls the row on screen and returns its view. */
	static View row(ListView list, int position) {
		// setSelection only asks for the scroll; the children are laid out on the next frame, so
		// frames() must run before getChildAt. The child index is position minus the first visible
		// one: position 7 with first visible 3 is child 4.
		list.setSelection(position);
		frames();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Types text, then '@' and the start of a nickname, and picks the nickname from the suggestions. */
	static void tag(final MultiAutoCompleteTextView box, String text, String typed, String nickname) throws Exception {
		// Drop-downs show only in a window the user sees, which Robolectric does not report.
		box.getViewRootImpl().dispatchAppVisibility(true);
		idle();
		box.setText(text + "@");
		// The cursor is moved to the end so the appended start of the nickname lands after '@',
		// the way typing would.
		box.setSelection(box.length());
		box.append(typed);
		// Waits for the drop-down before reading its adapter, which holds the suggestions for the
		// typed start.
		waitFor(() -> box.isPopupShowing());
		// Commits every suggestion whose text equals the nickname exactly. If none matches,
		// nothing is picked and the box keeps only the typed text.
		for (int i = 0; i < box.getAdapter().getCount(); i++) {
			if (nickname.equals(box.getAdapter().getItem(i).toString())) {
				box.onCommitCompletion(new CompletionInfo(i, i, null));
			}
		}
	}

	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// The click may post work to the main looper, so idle runs it before the caller checks the
		// result.
		idle();
	}

	private static void search(Activity main, String term) {
		TextView box = (TextView) main.findViewById(R.id.txtSearch);
		box.setText(term);
		// Goes through onEditorAction with IME_ACTION_SEARCH, the same path as the keyboard's
		// search key.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void tabsSwitchBetweenWallAndGallery() throws Exception {
		MainActivity main = show(MainActivity.class, null);
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// Two tabs, in this order.
		assertEquals("Wall\nGallery\n", texts(tabs));

		tabs.getChildTabViewAt(1).performClick();
		// The second tab hides the search, add and notification controls. Moving the pager back
		// selects the first tab and shows them again, so tab and pager stay in step both ways.
		assertEquals(1, pager.getCurrentItem());
		for (int id : new int[] { R.id.imgSearch, R.id.imgAdd, R.id.rlNotification }) {
			assertEquals(View.GONE, main.findViewById(id).getVisibility());
		}
		pager.setCurrentItem(0);
		assertEquals(0, ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		for (int id : new int[] { R.id.imgSearch, R.id.imgAdd, R.id.rlNotification }) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
	}

	@Test
	public void feedPagesOnScrollWithAnAdAfterEveryFifthPost() throws Exception {
		String bob = login("bob").getToken();
		// Ten new posts sit above the seeded ones. The first page holds ten posts, as the shape
		// check below shows, so the feed needs a second page.
		for (int i = 1; i <= 10; i++) {
			post(bob, "Bream report " + i, null);
		}
		final MainActivity main = show(MainActivity.class, null);
		final ListView list = wall(main);
		// Ads come from GlobalApplication rather than the feed, so the wait also covers them
		// before any shape is checked.
		waitFor(() -> items(list).size() >= 10 && GlobalApplication.getInstance().getAds() != null);

		// Pull to refresh fetches page 1 again: the newest post comes in at the top.
		post(bob, "Fresh one", null);
		View ptr = main.findViewById(R.id.lvWall);
		long t = SystemClock.uptimeMillis();
		// A synthetic drag: down at y=20, then moves every 60 px down to y=420, then up, pulling
		// the list 400 px past its top.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 60; y <= 420; y += 60) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
		waitFor(() -> "Fresh one".equals(items(list).get(0).getMessage()));
		// Page 1 now holds Fresh one and nine bream posts, with an ad after each fifth post: 10
		// posts and 2 ads make 12 rows.
		assertEquals("PPPPPAPPPPPA", shape(list));

		// Scrolling to the bottom loads the posts before the last one shown.
		for (int k = 0; k < 60 && list.getLastVisiblePosition() < list.getCount() - 1; k++) {
			list.scrollListBy(300);
			frames();
		}
		waitFor(() -> items(list).size() > 12);
		// Page 2 adds 8 posts: 18 in all, with ads after the 5th, 10th and 15th, so 21 rows. Index
		// 12 is the first row of page 2, and index 20 is the oldest seeded post.
		assertEquals("PPPPPAPPPPPAPPPPPAPPP", shape(list));
		List<Wall> rows = items(list);
		assertEquals("Bream report 1", rows.get(12).getMessage());
		assertEquals("First snapper of the season off the rocks at Manly!", rows.get(20).getMessage());
		HashSet<String> messages = new HashSet<String>();
		for (Wall w : rows) {
			if (!w.isAd()) {
				messages.add(w.getMessage());
			}
		}
		// 18 distinct messages show that page 2 repeats nothing from page 1.
		assertEquals(18, messages.size());
		// The ads take turns; a tap dials the ad's phone, or opens its page when it has none.
		assertFalse(rows.get(5).getAd().getUrl().equals(rows.get(11).getAd().getUrl()));
		assertFalse(rows.get(11).getAd().getUrl().equals(rows.get(17).getAd().getUrl()));
		for (int i : new int[] { 5, 11 }) {
			// items() drops the header, so item i is at adapter position i + 1; item 5 is at
			// position 6.
			row(list, i + 1).findViewById(R.id.imgAd).performClick();
			Intent opened = shadowOf(main).getNextStartedActivity();
			String phone = rows.get(i).getAd().getPhone();
			// With a phone, the intent is ACTION_DIAL on a tel: URI. Otherwise it is ACTION_VIEW
			// on the ad's URL.
			assertEquals(phone != null ? "tel:" + phone : rows.get(i).getAd().getUrl(), opened.getDataString());
			assertEquals(phone != null ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, opened.getAction());
		}
	}

	@Test
	public void searchBoxFiltersWallAndCloseBringsItBack() throws Exception {
		MainActivity main = show(MainActivity.class, null);
		final ListView list = wall(main);
		waitFor(() -> items(list).size() > 5);
		View tabs = main.findViewById(android.R.id.tabs);

		main.findViewById(R.id.imgSearch).performClick();
		// Opening search hides the tab strip until the close button brings it back.
		assertEquals(View.GONE, tabs.getVisibility());
		search(main, "tailor");
		waitFor(() -> items(list).size() == 1);
		assertEquals("Anyone know if the tailor are running at Bondi?", items(list).get(0).getMessage());

		main.findViewById(R.id.tvCloseSearch).performClick();
		assertEquals(View.VISIBLE, tabs.getVisibility());
		waitFor(() -> items(list).size() > 5);
		assertTrue(at(list, "Sunset session") > 0);
	}

	@Test
	public void composedPostWithTagShowsUploadingThenListsFromServer() throws Exception {
		UserInfo ann = signIn("ann@shok.test", "ann12345");
		// Bob's count is read before posting so the last check can compare against it.
		UserInfo bob = login("bob");
		MainActivity main = show(MainActivity.class, null);
		final ListView list = wall(main);
		waitFor(() -> items(list).size() > 5);

		main.findViewById(R.id.imgAdd).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.llPostcomment).getVisibility());
		tag((MultiAutoCompleteTextView) main.findViewById(R.id.txtComment), "Big one for ", "Bo", "Bob");
		// getNextStartedService removes each entry it returns, so looping until null empties the
		// queue and the next read is the post's upload.
		while (shadowOf(app).getNextStartedService() != null) {
			// drops the upload kicked off at launch
		}
		main.findViewById(R.id.tvPostComment).performClick();

		assertEquals(View.GONE, main.findViewById(R.id.llPostcomment).getVisibility());
		// The post shows at once as a local uploading row. Row 1 is that first item, since
		// position 0 is the header.
		assertTrue(items(list).get(0).isUploading());
		View top = row(list, 1);
		assertEquals("Big one for Bob", text(top, R.id.tvFeedMessage).trim());
		assertEquals(View.VISIBLE, top.findViewById(R.id.progressUploading).getVisibility());

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
		// The service is run by hand: create and startCommand, then every looper whose thread name
		// contains UploadService is idled so its queued work runs.
		Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().contains("UploadService")) {
				shadowOf(looper).idle();
			}
		}
		// Once the upload finishes, the server's copy replaces the local one, carrying the
		// poster's uid.
		waitFor(() -> !items(list).get(0).isUploading());
		Wall sent = items(list).get(0);
		assertEquals(ann.getUid(), sent.getUserId());
		// The picked tag is sent as an HTML link on the shok scheme, with the tagged user's uid
		// wrapped around the nickname.
		assertTrue(sent.getMessage(), sent.getMessage().startsWith("Big one for <a href='shok://" + bob.getUid() + "'>Bob</a>"));
		assertEquals(bob.getNotificationCount() + 1, login("bob").getNotificationCount());
	}

	@Test
	public void likeAndUnlikeUpdateTheCount() throws Exception {
		signIn("ann@shok.test", "ann12345");
		final ListView list = wall(show(MainActivity.class, null));
		waitFor(() -> items(list).size() > 5);
		// Each read calls row again, so the view belongs to the current layout. Each tap flips the
		// label and moves the count between 0 and 1.
		final int pos = at(list, "Sunset session");
		assertEquals("Like", text(row(list, pos), R.id.tvLikeFeed));

		row(list, pos).findViewById(R.id.llLikeFeed).performClick();
		waitFor(() -> "1".equals(text(row(list, pos), R.id.tvLikeFeedCount)));
		assertEquals("Unlike", text(row(list, pos), R.id.tvLikeFeed));

		row(list, pos).findViewById(R.id.llLikeFeed).performClick();
		waitFor(() -> "0".equals(text(row(list, pos), R.id.tvLikeFeedCount)));
		assertEquals("Like", text(row(list, pos), R.id.tvLikeFeed));

		// A post deleted meanwhile (error code 3): a toast, and the wall is loaded again without it.
		new DeleteWall(((Wall) list.getAdapter().getItem(pos)).getUid(), login("cat").getToken()).loadDataFromNetwork();
		// Liking a post that is gone makes the feed load again, so the wait is for the post to
		// disappear rather than for a count.
		row(list, pos).findViewById(R.id.llLikeFeed).performClick();
		waitFor(() -> at(list, "Sunset session") < 0);
		assertEquals(app.getString(R.string.msg_post_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowOpensPostCommentsAndPosterProfile() throws Exception {
		signIn("ann@shok.test", "ann12345");
		MainActivity main = show(MainActivity.class, null);
		final ListView list = wall(main);
		waitFor(() -> items(list).size() > 5);
		int pos = at(list, "Sunset session");
		Wall cat = (Wall) list.getAdapter().getItem(pos);

		// A row tap opens the detail for a result with should_refresh. The comment button opens it
		// with comment_action.
		list.performItemClick(row(list, pos), pos, pos);
		Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(WallDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(cat.getUid(), detail.getStringExtra("comment_id"));
		assertTrue(detail.getBooleanExtra("should_refresh", false));

		row(list, pos).findViewById(R.id.llCommentFeed).performClick();
		detail = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(cat.getUid(), detail.getStringExtra("comment_id"));
		assertTrue(detail.getBooleanExtra("comment_action", false));

		// The avatar and the name both open MeActivity with the poster's id, name and avatar.
		for (int id : new int[] { R.id.imgFeedAvatar, R.id.tvUserName }) {
			row(list, pos).findViewById(id).performClick();
			Intent profile = shadowOf(main).getNextStartedActivity();
			assertEquals(MeActivity.class.getName(), profile.getComponent().getClassName());
			assertEquals(cat.getUserId(), profile.getStringExtra("other_user"));
			assertEquals("Cat", profile.getStringExtra("other_user_name"));
			assertEquals(cat.getAvatar(), profile.getStringExtra("other_user_avatar"));
		}
	}

	@Test
	public void ownPostIsDeletedAfterConfirmation() throws Exception {
		signIn("ann@shok.test", "ann12345");
		MainActivity main = show(MainActivity.class, null);
		final ListView list = wall(main);
		waitFor(() -> items(list).size() > 5);
		// Another user's post shows no delete button, while the signed-in user's own 55 cm post
		// does.
		assertEquals(View.GONE, row(list, at(list, "Sunset session")).findViewById(R.id.imgDeletePost).getVisibility());

		View delete = row(list, at(list, "55 cm")).findViewById(R.id.imgDeletePost);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Cancel leaves the post in place. A second attempt confirmed with OK removes it, and the
		// feed loads again with more than five posts.
		assertEquals("Warning\n" + main.getString(R.string.msg_delete_confirmation) + "\nCancel\nOK\n", dialogText());
		press(DialogInterface.BUTTON_NEGATIVE);
		row(list, at(list, "55 cm")).findViewById(R.id.imgDeletePost).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> at(list, "55 cm") < 0 && items(list).size() > 5);
	}

	/**
	 * As Android does when it installs the app: the manifest's providers start (the Facebook SDK
	 * initialises in one) and its normal permissions are granted.
	 */
	static void installed(Application app) throws Exception {
		// GET_PROVIDERS fills providers from the manifest. Each provider is created from its class
		// name and registered under its authority.
		for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PROVIDERS).providers) {
			Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
		}
		// INTERNET is granted the way install grants a normal permission.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
	}

	/** The link and quote a Facebook share dialog was opened with. */
	static String shared(Activity activity) {
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
		// The share arguments travel in the intent as a METHOD_ARGS bundle, with a nested params
		// bundle holding the link and the quote.
		Bundle params = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
		return params.getString("link") + " " + params.getString("quote");
	}

	@Test
	public void shareOpensFacebookShareWithPhotoOrStoreLink() throws Exception {
		installed(app);
		MainActivity main = show(MainActivity.class, null);
		final ListView list = wall(main);
		waitFor(() -> items(list).size() > 5);

		int pos = at(list, "First snapper");
		row(list, pos).findViewById(R.id.llShareFeed).performClick();
		Wall photo = (Wall) list.getAdapter().getItem(pos);
		// A post with a photo shares the photo URL as the link, and one without shares the store
		// listing.
		assertEquals(photo.getPhotoUrl() + " " + photo.getMessage(), shared(main));
		row(list, at(list, "tailor")).findViewById(R.id.llShareFeed).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.pelrelix.shok "
				+ "Anyone know if the tailor are running at Bondi?", shared(main));
	}

	@Test
	public void wallActionsNeedAnAccountThatHasNotExpired() throws Exception {
		MainActivity main = show(MainActivity.class, null);
		final ListView list = wall(main);
		waitFor(() -> items(list).size() > 5);
		int pos = at(list, "Sunset session");
		// A guest gets the account-required dialog for like and comment, and no delete button on
		// others' posts.
		for (int id : new int[] { R.id.llLikeFeed, R.id.llCommentFeed }) {
			row(list, pos).findViewById(id).performClick();
			assertTrue(dialogText().contains(main.getString(R.string.msg_account_req)));
			press(DialogInterface.BUTTON_NEGATIVE);
		}
		assertEquals(View.GONE, row(list, pos).findViewById(R.id.imgDeletePost).getVisibility());

		signIn("cat@shok.test", "cat12345");
		final MainActivity expired = show(MainActivity.class, null);
		final ListView catList = wall(expired);
		// The expired session shows its dialog when the wall opens, so the test waits for both the
		// feed and that dialog.
		waitFor(() -> items(catList).size() > 5 && dialogText().contains(expired.getString(R.string.msg_expire)));
		press(DialogInterface.BUTTON_POSITIVE);
		pos = at(catList, "Sunset session");
		for (int id : new int[] { R.id.llLikeFeed, R.id.llCommentFeed, R.id.imgDeletePost }) {
			row(catList, pos).findViewById(id).performClick();
			assertTrue(dialogText().contains(expired.getString(R.string.msg_expire)));
			press(DialogInterface.BUTTON_POSITIVE);
		}
		// No like reached the server, so the count stays 0.
		assertEquals("0", text(row(catList, pos), R.id.tvLikeFeedCount));
	}

	@Test
	public void adComesAfterEveryFifthPostOfAListAndAnEmptyListShowsNothingFound() throws Exception {
		String bob = login("bob").getToken();
		// Five posts give exactly one ad, placed after the fifth: PPPPPA. A single result gets no
		// ad, and no results show the nothing-found image.
		for (int i = 1; i <= 5; i++) {
			post(bob, "Whiting run " + i, null);
		}
		MainActivity main = show(MainActivity.class, null);
		final ListView list = wall(main);
		waitFor(() -> items(list).size() > 5 && GlobalApplication.getInstance().getAds() != null);

		search(main, "Whiting run");
		waitFor(() -> items(list).size() == 6);
		assertEquals("PPPPPA", shape(list));
		search(main, "Whiting run 3");
		waitFor(() -> items(list).size() == 1);
		assertEquals("P", shape(list));
		search(main, "no such fish");
		waitFor(() -> items(list).isEmpty());
		ImageView empty = (ImageView) main.findViewById(R.id.imgEmptyWall);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(R.drawable.nothing_was_found, shadowOf(empty.getDrawable()).getCreatedFromResId());
	}

	/** A feed row recycled from a photo post to an uploading one and back loads the post's photo again. */
	@Test
	public void feedRowRecycledThroughAnUploadLoadsThePhotoAgain() throws Exception {
		MainActivity main = show(MainActivity.class, null);
		final ListView list = wall(main);
		waitFor(() -> items(list).size() > 5);
		Wall sunset = (Wall) list.getAdapter().getItem(at(list, "Sunset session"));
		// Builds a two-item adapter by hand: the real Sunset post and an uploading post with a
		// local file and the same creation time.
		Wall upload = new Wall();
		upload.setCreateAt(sunset.getCreateAt());
		upload.setLocalUrl(new File(app.getCacheDir(), "new.jpg").getPath());
		upload.setUploading(true);
		WallFeedAdapter feed = new WallFeedAdapter(main, Arrays.asList(sunset, upload), null);
		// One row view is bound to item 0, then 1, then 0 again, as a recycling ListView would.
		// The visible loading spinner shows that the photo load started again.
		View row = feed.getView(0, null, list);
		feed.getView(1, row, list);
		feed.getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.progressImageLoading).getVisibility());
	}

	@Test
	public void failedPullToRefreshStops() throws Exception {
		MainActivity main = show(MainActivity.class, null);
		waitFor(() -> items(wall(main)).size() > 5);
		// The feed must have loaded first, so the offline refresh starts from a filled list.
		refreshOffline((PullToRefreshListView) main.findViewById(R.id.lvWall));
	}

	/** J20: a search made before the first page came (here it failed: no network) still runs. */
	@Test
	public void searchBeforeTheFirstPageRuns() throws Exception {
		// With the network off, the first load fails. Waiting for no pending requests makes sure
		// it has finished failing before the network returns and the search runs.
		network(false);
		MainActivity main = show(MainActivity.class, null);
		waitFor(() -> main.getSpiceManager().getPendingRequestCount() == 0);
		network(true);
		main.findViewById(R.id.imgSearch).performClick();
		search(main, "tailor");
		waitFor(() -> items(wall(main)).size() == 1);
	}

	/** J21: a user picked for one post is not tagged in the next, though its text names them. */
	@Test
	public void nextPostDoesNotTagTheUserPickedBefore() throws Exception {
		signIn("ann@shok.test", "ann12345");
		MainActivity main = show(MainActivity.class, null);
		ListView list = wall(main);
		waitFor(() -> items(list).size() > 5);
		MultiAutoCompleteTextView box = (MultiAutoCompleteTextView) main.findViewById(R.id.txtComment);
		main.findViewById(R.id.imgAdd).performClick();
		// The first post tags bob's account by picking. The second only names him in plain text.
		tag(box, "Big one for ", "Bo", "Bob");
		main.findViewById(R.id.tvPostComment).performClick();
		main.findViewById(R.id.imgAdd).performClick();
		box.setText("Bob says the bream are biting");
		main.findViewById(R.id.tvPostComment).performClick();
		assertEquals("Bob says the bream are biting", items(list).get(0).getMessage());
		// The newest post is the plain-text one, and it carries no tagged users.
		assertNull(items(list).get(0).getTaggedUsers());
		// The queued posts are not sent here; the app's database outlives the test.
		main.getDatabaseHelper().getWallDao().delete(main.getDatabaseHelper().getWallDao().queryForAll());
	}
}
