package com.pelrelix.shok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.support.v7.app.AppCompatActivity;

import com.pelrelix.shok.domain.PaymentDetail;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.request.GetWall;
import com.pelrelix.shok.request.SignIn;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import billing.CardProvider;

public class MeTest extends ShokTestBase {

	@After
	public void noPayments() {
		// renew depends on the unset processor: its first card attempt must be declined.
		CardProvider.setProcessor(null);
	}

	/** J52: own profile with avatar, nickname, rank and the tabs with the user's own posts and classifieds. */
	@Test
	public void ownProfile() throws Exception {
		// The server avatar and the one shown are separate bitmaps, so they are compared by a
		// single pixel value.
		final int avatar = corner(download(signIn("ann@shok.test", "ann12345").getAvatar()));
		// from_sign_in makes back go home with a cleared stack, as checked at the end.
		final MeActivity me = start(MeActivity.class, new Intent(app, MeActivity.class).putExtra("from_sign_in", true));
		// Waits both for the own classified's text and for the avatar to finish loading and match
		// the server's image.
		waitFor(() -> texts(me.getWindow().getDecorView()).contains("Shimano") && avatar(me) != null
				&& corner(avatar(me)) == avatar);
		String shown = texts(me.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Activity\nClassifieds\n") && shown.contains("Rank #1")
				&& shown.contains("caught a 55 cm Snapper"));
		// None of the other users' posts or listings may appear on the own profile.
		assertFalse(shown, shown.contains("tailor") || shown.contains("aluminium boat"));
		assertEquals("Ann", barText(me, R.id.tvUserName));
		assertEquals(View.GONE, bar(me, R.id.tvRenew).getVisibility());

		// Back after sign-in goes home with a cleared stack.
		me.onBackPressed();
		Intent home = shadowOf(me).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** J53: another user's profile from the extras and from a shok:// link; the own uid still counts as own. */
	@Test
	public void otherUsersProfile() throws Exception {
		UserInfo ann = signIn("ann@shok.test", "ann12345");
		UserInfo bob = new SignIn("bob@shok.test", "bob12345").loadDataFromNetwork();
		// other_user, other_user_name and other_user_avatar select the profile to show in place of
		// the signed-in one.
		final MeActivity other = start(MeActivity.class, new Intent(app, MeActivity.class)
				.putExtra("other_user", bob.getUid()).putExtra("other_user_name", "Bob")
				.putExtra("other_user_avatar", bob.getAvatar()));
		waitFor(() -> texts(other.getWindow().getDecorView()).contains("aluminium boat"));
		String shown = texts(other.getWindow().getDecorView());
		assertTrue(shown, shown.contains("tailor") && !shown.contains("Shimano"));
		assertEquals("Bob", barText(other, R.id.tvUserName));
		// Editing, renewing and notifications are hidden on someone else's profile.
		for (int id : new int[] { R.id.imgEditProfile, R.id.tvRenew, R.id.imgNotification }) {
			assertEquals(View.GONE, bar(other, id).getVisibility());
		}
		// Viewing another profile must not replace the stored signed-in user.
		assertEquals(ann.getUid(), PreferenceHelper.getObject(app, "user_login", UserInfo.class).getUid());

		UserInfo cat = new SignIn("cat@shok.test", "cat12345").loadDataFromNetwork();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("shok://" + cat.getUid()));
		assertEquals(MeActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		final MeActivity linked = start(MeActivity.class, link);
		waitFor(() -> texts(linked.getWindow().getDecorView()).contains("Tackle box"));
		assertEquals("Cat", barText(linked, R.id.tvUserName));
		assertEquals(View.GONE, bar(linked, R.id.imgEditProfile).getVisibility());

		// A link carrying the signed-in user's own uid gives the own profile, with editing
		// available.
		final MeActivity own = start(MeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("shok://" + ann.getUid())));
		waitFor(() -> texts(own.getWindow().getDecorView()).contains("Shimano"));
		assertEquals(View.VISIBLE, bar(own, R.id.imgEditProfile).getVisibility());
	}

	/** J54: the picked image becomes the avatar on the server and on the profile; expired users may not change it. */
	@Test
	public void changeAvatar() throws Exception {
		signIn("ann@shok.test", "ann12345");
		final MeActivity me = start(MeActivity.class, null);
		waitFor(() -> avatar(me) != null);
		bar(me, R.id.imgEditProfile).performClick();
		IntentForResult pick = shadowOf(me).getNextStartedActivityForResult();
		assertEquals(CameraRollActivity.class.getName(), pick.intent.getComponent().getClassName());

		// A uniform 64×64 image makes the sampled pixel identify the picked file even if it is
		// scaled.
		Bitmap picked = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picked.eraseColor(0xff2080c0);
		File file = new File(app.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picker returns the chosen file under "image_path".
		shadowOf(me).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("image_path", file.getAbsolutePath()));
		waitFor(() -> avatar(me) != null && corner(avatar(me)) == 0xff2080c0);
		UserInfo stored = PreferenceHelper.getObject(app, "user_login", UserInfo.class);
		// The avatar URL stored locally must equal the one the server now reports.
		assertEquals(stored.getAvatar(), new SignIn("ann@shok.test", "ann12345").loadDataFromNetwork().getAvatar());
		// The server's bytes must equal the file's, so the upload was sent unchanged.
		assertArrayEquals(java.nio.file.Files.readAllBytes(file.toPath()), bytes(stored.getAvatar()));

		// Clears the intents left over from the first screen before the expired account's test.
		shadowOf(app).clearNextStartedActivities();
		signIn("cat@shok.test", "cat12345");
		final MeActivity expired = start(MeActivity.class, null);
		bar(expired, R.id.imgEditProfile).performClick();
		// For an expired account, edit shows the expiry dialog and starts no picker.
		assertTrue(dialogText().contains(app.getString(R.string.msg_expire)));
		assertNull(shadowOf(expired).getNextStartedActivity());
	}

	/** J55: Renew shows with 3 days left; a declined card leaves the expiry, a paid one moves it a year on. */
	@Test
	public void renew() throws Exception {
		// This account has a few days left before expiry; its expiry is kept for comparison.
		final String before = signIn("dan@shok.test", "dan12345").getExpiry();
		final MeActivity me = start(MeActivity.class, null);
		final View renew = bar(me, R.id.tvRenew);
		waitFor(() -> renew.getVisibility() == View.VISIBLE);
		assertTrue(dialogText().contains(app.getString(R.string.msg_close_expiry)));

		renew.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvSendViaCredit).performClick();
		IntentForResult pay = shadowOf(me).getNextStartedActivityForResult();
		// The renewal is started with request code 143 and carries 21.95 in its payment data.
		assertEquals(143, pay.requestCode);
		assertEquals(21.95, ((PaymentDetail) pay.intent.getSerializableExtra("payment_data")).getAmount(), 0.001);
		CreditCardPaymentActivity card = start(CreditCardPaymentActivity.class, pay.intent);
		fillCard(card);
		bar(card, R.id.tvDone).performClick();
		// With no processor set, the charge is declined, the card screen stays open and the server
		// expiry is unchanged.
		assertTrue(dialogText(), dialogText().contains("declined"));
		assertFalse(card.isFinishing());
		assertEquals(before, new SignIn("dan@shok.test", "dan12345").loadDataFromNetwork().getExpiry());

		// This processor returns a fixed JSON token for any card, so the charge succeeds.
		CardProvider.setProcessor((number, expiry, cvc, amount, currency, description) -> "{\"stripe_token\":\"tok_renew\"}");
		bar(card, R.id.tvDone).performClick();
		assertTrue(card.isFinishing());
		// The card screen's result is handed back to MeActivity by hand, because each activity
		// here was started separately.
		shadowOf(me).receiveResult(pay.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		waitFor(() -> renew.getVisibility() == View.GONE);
		assertEquals("renew successful", ShadowToast.getTextOfLatestToast());
		String after = new SignIn("dan@shok.test", "dan12345").loadDataFromNetwork().getExpiry();
		assertEquals(after, PreferenceHelper.getObject(app, "user_login", UserInfo.class).getExpiry());
		// More than 365 days remaining shows the expiry moved about a year on from the few days
		// that were left.
		assertTrue(after, GeneralUtil.getUserExpiryDays(after) > 365);
	}

	/** J56: the badge shows the unread count; the popup lists the notifications, clears the count and opens the post. */
	@Test
	public void notifications() throws Exception {
		signIn("ann@shok.test", "ann12345");
		final MeActivity me = start(MeActivity.class, null);
		final View badge = bar(me, R.id.tvNumber);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", barText(me, R.id.tvNumber));

		bar(me, R.id.imgNotification).performClick();
		final ListView list = popup().findViewById(R.id.lvOverflowMenu);
		// The test waits for both rows and for the badge to hide, since opening the popup clears
		// the count.
		waitFor(() -> list.getAdapter().getCount() == 2 && badge.getVisibility() == View.GONE);
		String shown = texts(popup());
		assertTrue(shown, shown.contains("Bob commented on your post") && shown.contains("Bob liked your post"));
		assertEquals(0, new SignIn("ann@shok.test", "ann12345").loadDataFromNetwork().getNotificationCount());

		// getChildAt(0) is the first laid-out row, the newest notification.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = shadowOf(me).getNextStartedActivity();
		assertEquals(WallDetailActivity.class.getName(), open.getComponent().getClassName());
		// The post's uid is found by searching the server wall for its text.
		String post = new GetWall(null, "First snapper", null, null, null).loadDataFromNetwork().get(0).getUid();
		assertEquals(post, open.getStringExtra("comment_id"));
	}

	/** The content view of the latest shown popup window. */
	static View popup() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
				.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The window list is scanned from the end, so the most recently added popup wins; a
		// popup's root view class name begins with PopupWindow's class name.
		for (int i = views.size() - 1; i >= 0; i--) {
			if (views.get(i).getClass().getName().startsWith(PopupWindow.class.getName())) {
				return views.get(i);
			}
		}
		throw new AssertionError("no popup shown");
	}

	static void fillCard(Activity card) {
		((EditText) card.findViewById(R.id.txtCardNumber)).setText("4242424242424242");
		((EditText) card.findViewById(R.id.txtExpiry)).setText("12/30");
		((EditText) card.findViewById(R.id.txtCvc)).setText("123");
	}

	private static String barText(MeActivity me, int id) {
		return texts(bar(me, id)).trim();
	}

	/** A view in the screen's action bar. */
	static <T extends View> T bar(AppCompatActivity activity, int id) {
		return activity.getSupportActionBar().getCustomView().findViewById(id);
	}

	private static Bitmap avatar(MeActivity me) {
		ImageView view = bar(me, R.id.imgMeAvatar);
		// Returns null while the loading spinner shows or while the drawable is not a bitmap, so
		// waits ignore a placeholder.
		return view.getDrawable() instanceof BitmapDrawable && bar(me, R.id.progressLoading).getVisibility() != View.VISIBLE
				? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static int corner(Bitmap bitmap) {
		// Samples one pixel; this works as an identity only for images that are uniform, or known,
		// at (1,1).
		return bitmap.getPixel(1, 1);
	}

	private static byte[] bytes(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole response body into memory.
			return in.readAllBytes();
		}
	}

	private static Bitmap download(String url) throws Exception {
		byte[] data = bytes(url);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
