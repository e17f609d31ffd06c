/*
 * Robolectric tests of the post detail screen. Each test finds a seeded post through the app's own
 * GetWall request and opens WallDetailActivity with that post's uid in the "comment_id" extra. It
 * waits until the comment list has an adapter, then clicks views and checks texts, toasts, dialogs
 * and started intents. Server state is changed alongside the UI through request helpers borrowed
 * from WallTest, so some tests delete a post or comment on the server before clicking to reach the
 * not-available paths. A sticky ReloadWall on the default EventBus is read as the signal that the
 * wall must load again.
 */
package com.pelrelix.shok;

import static com.pelrelix.shok.WallTest.press;
import static com.pelrelix.shok.WallTest.row;
import static com.pelrelix.shok.WallTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.domain.Wall;
import com.pelrelix.shok.event.ReloadWall;
import com.pelrelix.shok.parsedata.WallList;
import com.pelrelix.shok.request.DeleteWall;
import com.pelrelix.shok.request.GetWall;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

public class WallDetailTest extends ShokTestBase {

	/** The newest wall post whose message contains the term (or null), through the app's own request. */
	static Wall find(String term) throws Exception {
		// Only the search term is set. Because loadDataFromNetwork is called directly rather than
		// through a spice manager, the request needs a rest template from a fresh ShokSpiceService
		// first.
		GetWall get = new GetWall(null, term, null, null, null);
		get.setRestTemplate(new ShokSpiceService().createRestTemplate());
		WallList found = get.loadDataFromNetwork();
		// When several posts match, the first element is the one returned. An empty result gives
		// null, which tests use to prove that a post was deleted.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Opens the detail screen for a post uid. When flag is not null, it names a boolean extra set
	 * to true; the tests pass should_refresh or should_reload, which change what back does.
	 */
	private WallDetailActivity open(String uid, String flag) throws Exception {
		Intent intent = new Intent(app, WallDetailActivity.class).putExtra("comment_id", uid);
		final WallDetailActivity detail = show(WallDetailActivity.class, flag == null ? intent : intent.putExtra(flag, true));
		// Waits until the comment list has an adapter, the point the tests treat as the post
		// having loaded, so no test reads views that are not yet filled.
		waitFor(() -> comments(detail).getAdapter() != null);
		return detail;
	}

	private static ListView comments(Activity detail) {
		return (ListView) detail.findViewById(R.id.lvWallComment);
	}

	/** The shown row of the comment with this message. */
	private static View comment(ListView list, String message) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((Wall) list.getItemAtPosition(i)).getMessage().contains(message)) {
				return row(list, i);
			}
		}
		throw new AssertionError("no comment " + message);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean reloadWallPosted() {
		// Sticky events stay on the bus after posting, so this also sees a ReloadWall posted
		// earlier in the test, including one posted by an activity that has since finished.
		return EventBus.getDefault().getStickyEvent(ReloadWall.class) != null;
	}

	@Test
	public void showsPostWithCommentsAndOpensPhoto() throws Exception {
		Wall post = find("First snapper");
		WallDetailActivity detail = open(post.getUid(), null);
		assertEquals("Ann", text(detail, R.id.tvUserName));
		assertEquals(post.getMessage(), text(detail, R.id.tvFeedMessage));
		// The seeded post carries one like and one comment, both shown in the header counts.
		assertEquals("1", text(detail, R.id.tvLikeFeedCount));
		assertEquals("1", text(detail, R.id.tvCommentFeedCount));
		assertTrue(texts(comment(comments(detail), "What bait")).startsWith("Bob\nGreat fish! What bait?\n"));
		// On a plain open, with no comment_action extra, the comment box starts hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.llPostcomment).getVisibility());

		detail.findViewById(R.id.imgFeed).performClick();
		Intent preview = shadowOf(detail).getNextStartedActivity();
		assertEquals(PreviewWallPostActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(post.getPhotoUrl(), preview.getStringExtra("image_path"));

		// Second half: a post deleted on the server before it is opened makes the screen finish
		// with a toast and post ReloadWall.
		Wall gone = find("Sunset session");
		new DeleteWall(gone.getUid(), WallTest.login("cat").getToken()).loadDataFromNetwork();
		final WallDetailActivity missing = show(WallDetailActivity.class,
				new Intent(app, WallDetailActivity.class).putExtra("comment_id", gone.getUid()));
		waitFor(() -> missing.isFinishing());
		assertEquals(missing.getString(R.string.msg_post_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(reloadWallPosted());
	}

	@Test
	public void commentWithTagListsUnderPostAndNotifiesTaggedUserAndOwner() throws Exception {
		signIn("ann@shok.test", "ann12345");
		// Notification counts are read before commenting so the checks compare differences, which
		// keeps them independent of what earlier tests left behind.
		int cat = WallTest.login("cat").getNotificationCount();
		int bob = WallTest.login("bob").getNotificationCount();
		final WallDetailActivity detail = open(find("tailor").getUid(), null);
		final MultiAutoCompleteTextView box = (MultiAutoCompleteTextView) detail.findViewById(R.id.txtComment);
		// Focus is requested only after the first user list is attached, so the next wait can tell
		// the refetched adapter from the first one.
		waitFor(() -> box.getAdapter() != null);
		final Object users = box.getAdapter();
		box.requestFocus();
		// Gaining focus fetches the user list again.
		waitFor(() -> box.getAdapter() != users);

		// Picks the cat account from the mention suggestions after typing its start.
		WallTest.tag(box, "Thanks ", "Ca", "Cat");
		// Retyping the mention and picking Cat again still tags her once.
		WallTest.tag(box, "Thanks ", "Ca", "Cat");
		detail.findViewById(R.id.tvPostComment).performClick();
		// One seeded comment plus the new one makes two.
		waitFor(() -> comments(detail).getCount() == 2);
		assertTrue(texts(comment(comments(detail), "Thanks")).startsWith("Ann\nThanks Cat"));
		assertEquals("2", text(detail, R.id.tvCommentFeedCount));
		// The tagged user and the post's owner each gain exactly one notification, so picking the
		// same nickname twice did not double the tag.
		assertEquals(cat + 1, WallTest.login("cat").getNotificationCount());
		assertEquals(bob + 1, WallTest.login("bob").getNotificationCount());

		// A later comment naming Cat without picking her tags no one.
		box.setText("@Cat knows the spot", false);
		detail.findViewById(R.id.tvPostComment).performClick();
		// The third comment is listed, but the tagged user's count stays at the value it had after
		// the first comment.
		waitFor(() -> comments(detail).getCount() == 3);
		assertEquals(cat + 1, WallTest.login("cat").getNotificationCount());
	}

	@Test
	public void likeAndUnlikeUpdateTheCount() throws Exception {
		// This account has not liked the seeded post, which already has one like. One tap moves
		// the count from 1 to 2 and the label to Unlike, and a second tap restores both.
		signIn("dan@shok.test", "dan12345");
		final WallDetailActivity detail = open(find("First snapper").getUid(), null);
		detail.findViewById(R.id.llLikeFeed).performClick();
		waitFor(() -> "2".equals(text(detail, R.id.tvLikeFeedCount)));
		assertEquals("Unlike", text(detail, R.id.tvLikeFeed));
		detail.findViewById(R.id.llLikeFeed).performClick();
		waitFor(() -> "1".equals(text(detail, R.id.tvLikeFeedCount)));
		assertEquals("Like", text(detail, R.id.tvLikeFeed));
	}

	@Test
	public void ownCommentAndPostAreDeleted() throws Exception {
		UserInfo ann = signIn("ann@shok.test", "ann12345");
		Wall post = find("First snapper");
		// Two comments by the signed-in owner: one to delete from the screen, and one to delete on
		// the server first so that the screen's delete hits a comment that no longer exists.
		WallTest.post(ann.getToken(), "Mine to delete", post.getUid());
		Wall elsewhere = WallTest.post(ann.getToken(), "Deleted elsewhere", post.getUid());
		final WallDetailActivity detail = open(post.getUid(), null);
		final ListView list = comments(detail);
		// A comment by another user gets no delete button.
		assertEquals(View.GONE, comment(list, "What bait").findViewById(R.id.imgDeletePost).getVisibility());

		View mine = comment(list, "Mine to delete").findViewById(R.id.imgDeletePost);
		assertEquals(View.VISIBLE, mine.getVisibility());
		mine.performClick();
		// Three comments minus the deleted one leaves two, and the header count follows.
		waitFor(() -> comments(detail).getCount() == 2);
		assertEquals("2", text(detail, R.id.tvCommentFeedCount));

		// Already deleted on another device: the server answers error code 3.
		new DeleteWall(elsewhere.getUid(), ann.getToken()).loadDataFromNetwork();
		comment(comments(detail), "Deleted elsewhere").findViewById(R.id.imgDeletePost).performClick();
		// Even on error code 3 the row is removed, leaving only the seeded comment, and a toast
		// gives the reason.
		waitFor(() -> comments(detail).getCount() == 1);
		assertEquals(detail.getString(R.string.msg_comment_not_available), ShadowToast.getTextOfLatestToast());

		// The header's delete removes the post itself and asks for confirmation. On OK the screen
		// finishes, posts ReloadWall and the post is gone from the server.
		detail.findViewById(R.id.imgDeletePost).performClick();
		assertTrue(dialogText().contains(detail.getString(R.string.msg_delete_confirmation)));
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> detail.isFinishing());
		assertTrue(reloadWallPosted());
		assertNull(find("First snapper"));
	}

	@Test
	public void reportOfPostOrCommentIsConfirmed() throws Exception {
		signIn("ann@shok.test", "ann12345");
		// The tailor post belongs to another user, so delete is hidden and report is offered
		// instead.
		final WallDetailActivity detail = open(find("tailor").getUid(), null);
		assertEquals(View.GONE, detail.findViewById(R.id.imgDeletePost).getVisibility());
		String success = detail.getString(R.string.msg_report_success);

		assertEquals(View.VISIBLE, detail.findViewById(R.id.imgReportPost).getVisibility());
		detail.findViewById(R.id.imgReportPost).performClick();
		waitFor(() -> dialogText().contains(success));
		press(DialogInterface.BUTTON_POSITIVE);
		// A comment by another user also offers report and shows the same success dialog.
		View catComment = comment(comments(detail), "near the baths");
		assertEquals(View.VISIBLE, catComment.findViewById(R.id.imgReportPost).getVisibility());
		catComment.findViewById(R.id.imgReportPost).performClick();
		waitFor(() -> dialogText().contains(success));
		press(DialogInterface.BUTTON_POSITIVE);

		// The server's error text is shown as it is.
		Wall gone = (Wall) comments(detail).getItemAtPosition(0);
		// The first comment is deleted on the server as the cat account. The report is then sent
		// through the row view that is still on screen, so the server refuses it.
		new DeleteWall(gone.getUid(), WallTest.login("cat").getToken()).loadDataFromNetwork();
		catComment.findViewById(R.id.imgReportPost).performClick();
		waitFor(() -> dialogText().contains("This post is no longer available"));
	}

	@Test
	public void backRefreshesWallOrReturnsHomeAndShareOpensFacebook() throws Exception {
		// Starts the manifest's providers so the Facebook SDK is initialised before share is
		// tapped.
		WallTest.installed(app);
		Wall post = find("tailor");
		// With should_refresh, back finishes the screen and posts ReloadWall. Sharing a post
		// without a photo uses the store listing as the link, followed by the message.
		WallDetailActivity detail = open(post.getUid(), "should_refresh");
		detail.findViewById(R.id.llShareFeed).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.pelrelix.shok " + post.getMessage(),
				WallTest.shared(detail));
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
		assertTrue(reloadWallPosted());

		// Clears the sticky event from the first half so the last check sees only what this second
		// open posts.
		EventBus.getDefault().removeAllStickyEvents();
		// With should_reload, back starts MainActivity instead and posts no reload.
		detail = open(post.getUid(), "should_reload");
		detail.onBackPressed();
		Intent home = shadowOf(detail).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Masks the flags because other flags may be set alongside CLEAR_TOP.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertFalse(reloadWallPosted());
	}

	@Test
	public void photoViewerTogglesActionBarOnTap() throws Exception {
		// The preview screen is opened directly with a photo URL and a title extra, as the detail
		// screen's image click supplies them.
		Intent intent = new Intent(app, PreviewWallPostActivity.class).putExtra("image_path", find("snapper").getPhotoUrl())
				.putExtra("title", "Snapper");
		PreviewWallPostActivity preview = show(PreviewWallPostActivity.class, intent);
		assertEquals("Snapper", text(preview, R.id.tvTitle));
		// The action bar starts hidden, and each tap on the image flips it.
		assertFalse(preview.getSupportActionBar().isShowing());
		preview.findViewById(R.id.imgPreview).performClick();
		assertTrue(preview.getSupportActionBar().isShowing());
		preview.findViewById(R.id.imgPreview).performClick();
		assertFalse(preview.getSupportActionBar().isShowing());
	}

	@Test
	public void detailActionsNeedAnAccountThatHasNotExpired() throws Exception {
		String uid = find("Sunset session").getUid();
		// As a guest, like and comment open an account-required dialog that Cancel dismisses. OK
		// starts MainActivity with the me icon's resource id in the "view" extra and finishes the
		// detail screen.
		final WallDetailActivity guest = open(uid, null);
		assertEquals(View.GONE, guest.findViewById(R.id.llPostcomment).getVisibility());
		for (int id : new int[] { R.id.llLikeFeed, R.id.llCommentFeed }) {
			guest.findViewById(id).performClick();
			assertTrue(dialogText().contains(guest.getString(R.string.msg_account_req)));
			press(DialogInterface.BUTTON_NEGATIVE);
		}
		guest.findViewById(R.id.llLikeFeed).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		Intent me = shadowOf(guest).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), me.getComponent().getClassName());
		assertEquals(R.drawable.me_icon, me.getIntExtra("view", 0));
		assertTrue(guest.isFinishing());

		// The cat account's session counts as expired. Like, comment, post comment and delete each
		// show the expiry dialog instead of acting.
		signIn("cat@shok.test", "cat12345");
		final WallDetailActivity expired = open(uid, null);
		((TextView) expired.findViewById(R.id.txtComment)).setText("Too late");
		for (int id : new int[] { R.id.llLikeFeed, R.id.llCommentFeed, R.id.tvPostComment, R.id.imgDeletePost }) {
			expired.findViewById(id).performClick();
			assertTrue(dialogText().contains(expired.getString(R.string.msg_expire)));
			press(DialogInterface.BUTTON_POSITIVE);
		}
		// None of the attempts took effect: no like, no comment, and no activity started.
		assertEquals("0", text(expired, R.id.tvLikeFeedCount));
		assertEquals(0, comments(expired).getCount());
		assertNull(shadowOf(expired).getNextStartedActivity());
	}
}
