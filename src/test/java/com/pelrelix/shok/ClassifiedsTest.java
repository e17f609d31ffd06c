/*
 * Drives the classifieds screens end to end under Robolectric against the test server, checking
 * that rows appear in the expected order with ads inserted, and testing contact, preview, delete,
 * search, posting and paid premium posting. Seed listings are posted straight over HTTP. The home
 * activity is then built, and Classifieds is picked from its overflow menu. Rows are read by
 * building each one from the list's unwrapped adapter. The helpers share the main controller and
 * the two captured request intents. openForm and payByCard must run before any result is handed
 * back with those intents.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrelix.shok.adapter.ClassifieldsAdapter;
import com.pelrelix.shok.adapter.TabPagerAdapter;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.request.SignIn;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.utility.HttpRequest;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import billing.CardProvider;

public class ClassifiedsTest extends ShokTestBase {
	/**
	 * Messages of the three listings the server already holds; row texts are compared with these
	 * exactly, so they must match that data character for character.
	 */
	private static final String REEL = "Shimano 4000 spin reel, barely used";
	private static final String BOAT = "3.5 m aluminium boat with trailer";
	private static final String TACKLE = "Tackle box full of soft plastics";

	/**
	 * Set by openClassifieds or searchBeforeTheFirstListRuns; list, tab, openForm and backToMain
	 * all read it, so one of those must run first.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Intent openForm captured when the form was launched for a result; backToMain pairs the
	 * form's result with it.
	 */
	private Intent formRequest;
	/**
	 * Intent payByCard captured for the card screen; receiveResult needs it to route the card
	 * result back to the form.
	 */
	private Intent payRequest;

	@After
	public void resetBilling() {
		// The processor is static, so one installed by a test would otherwise carry into the next
		// test.
		CardProvider.setProcessor(null);
	}

	/** J44: GPS off warns; the Closest tab waits for the device position, nearest first; All is newest first; an ad after every 5 rows. */
	@Test
	public void closestTabFollowsDevicePositionAllTabListsNewestWithAds() throws Exception {
		// The token is only used to post seed listings over HTTP before the app opens.
		String token = new SignIn("bob@shok.test", "bob12345").loadDataFromNetwork().getToken();
		// Three extra listings at one Perth position make six in all, enough for one ad row.
		for (int i = 1; i <= 3; i++) {
			post(token, "Perth rod " + i);
		}
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is off before the screen opens, so the warning toast and the settings screen come
		// from the first load.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity a = openClassifieds();

		assertEquals(a.getString(R.string.msg_turn_on_gps), ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		// Six listings plus one ad after the fifth give seven rows: rod 3, rod 2, rod 1, boat,
		// reel, then the ad at index 5, then tackle.
		waitFor(() -> shown(list(1)).size() == 7);
		assertEquals(Arrays.asList("Perth rod 3", "Perth rod 2", "Perth rod 1", BOAT, REEL, "[ad]", TACKLE), shown(list(1)));
		// Index 3 is the boat; its row text lists suburb, message, formatted price and poster line
		// in that order.
		String boat = texts(row(list(1), 3));
		assertTrue(boat, boat.contains("Bondi, NSW\n" + BOAT + "\nA$4,500.00 ONO\nPosted by Bob - "));
		// With no position yet, the Closest tab shows nothing.
		assertTrue(shown(list(0)).isEmpty());

		// The user turns GPS on; the first position (near Cronulla) loads the closest listings.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The position is reported after the provider is re-enabled, so the app sees an enabled
		// provider when the fix arrives.
		reportPositionNearCronulla();
		waitFor(() -> shown(list(0)).size() == 7);
		// Only the first three rows are checked: the Perth rods share one position, so their order
		// among themselves is not fixed.
		assertEquals(Arrays.asList(TACKLE, BOAT, REEL), shown(list(0)).subList(0, 3));
		// The ad still sits after the fifth row when ordering is by distance.
		assertEquals("[ad]", shown(list(0)).get(5));
	}

	/** A delete reloads the Closest tab from the device position, so it stays nearest first. */
	@Test
	public void closestTabStaysNearestFirstAfterADelete() throws Exception {
		// This account owns the reel listing, so that row offers delete.
		signIn("ann@shok.test", "ann12345");
		openClassifieds();
		reportPositionNearCronulla();
		waitFor(() -> shown(list(0)).size() == 3);
		assertEquals(Arrays.asList(TACKLE, BOAT, REEL), shown(list(0)));
		// Index 2 is the reel, the farthest of the three from the reported position.
		row(list(0), 2).findViewById(R.id.imgDelClassifield).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reload after the delete drops the row count from three to two.
		waitFor(() -> shown(list(0)).size() == 2);
		assertEquals(Arrays.asList(TACKLE, BOAT), shown(list(0)));
	}

	/** J45 */
	@Test
	public void contactSellerByPhoneAndEmail() throws Exception {
		// post sends no phone or e-mail, so this listing is the no-contact case; being newest, it
		// becomes row 0.
		post(new SignIn("cat@shok.test", "cat12345").loadDataFromNetwork().getToken(), "Old waders");
		MainActivity a = openClassifieds();
		// Four listings stay under the five-row threshold, so no ad row is added.
		waitFor(() -> shown(list(1)).size() == 4);
		// Drains anything started while the screen opened, so the next lookups see only what the
		// clicks start.
		while (shadowOf(a).getNextStartedActivity() != null) {
		}

		// Newest first puts the boat at index 1, behind the waders.
		View boat = row(list(1), 1);
		boat.findViewById(R.id.tvClassifieldsCall).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The dial intent carries the seller's phone as a tel URI.
		assertEquals("tel:0400000002", call.getDataString());
		boat.findViewById(R.id.tvClassifieldsEmail).performClick();
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:bob@shok.test", mail.getDataString());

		// A listing without phone or e-mail opens nothing.
		View waders = row(list(1), 0);
		waders.findViewById(R.id.tvClassifieldsCall).performClick();
		waders.findViewById(R.id.tvClassifieldsEmail).performClick();
		// Neither click on the waders row started an activity, so the queue is still empty.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** J46 */
	@Test
	public void tapOnListingShowsItsPhoto() throws Exception {
		MainActivity a = openClassifieds();
		waitFor(() -> shown(list(1)).size() == 3);
		while (shadowOf(a).getNextStartedActivity() != null) {
		}
		ListView lv = list(1);
		// The pull-to-refresh list has a header row, so adapter item 0 sits at list position
		// getHeaderViewsCount().
		lv.performItemClick(row(lv, 0), lv.getHeaderViewsCount(), 0);

		Intent preview = shadowOf(a).getNextStartedActivity();
		assertEquals(PreviewWallPostActivity.class.getName(), preview.getComponent().getClassName());
		// The photo URL travels in the image_path extra.
		String url = preview.getStringExtra("image_path");
		assertEquals(adapter(lv).getItem(0).getPhotoUrl(), url);
		final PreviewWallPostActivity photo = start(PreviewWallPostActivity.class, preview);
		// Loading is over once the progress view is no longer VISIBLE.
		waitFor(() -> photo.findViewById(R.id.progressImageLoading).getVisibility() != View.VISIBLE);
		// The screen shows the listing's own picture (the stand-in server draws one colour per file).
		Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.imgPreview)).getDrawable()).getBitmap();
		// The top-left pixel of the downloaded file must equal the one displayed, which ties the
		// preview to this listing's own picture.
		InputStream in = new URL(url).openStream();
		assertEquals(BitmapFactory.decodeStream(in).getPixel(0, 0), shown.getPixel(0, 0));
		in.close();
		photo.findViewById(R.id.imgPreview).performClick();
		// After a tap on the picture, the screen's texts include the classifieds title string.
		assertTrue(texts(photo.getWindow().getDecorView()).contains(photo.getString(R.string.classifiled_title)));
	}

	/** J47: only the owner's row offers delete. */
	@Test
	public void ownerDeletesListingAfterConfirming() throws Exception {
		signIn("ann@shok.test", "ann12345");
		MainActivity a = openClassifieds();
		waitFor(() -> shown(list(1)).size() == 3);
		// Row 0 is the boat, which belongs to another account; its delete icon is INVISIBLE, not
		// GONE, so the row keeps its layout.
		assertEquals(View.INVISIBLE, row(list(1), 0).findViewById(R.id.imgDelClassifield).getVisibility());

		View reel = row(list(1), 1);
		assertEquals(REEL, ((TextView) reel.findViewById(R.id.tvClassifieldsMessage)).getText().toString());
		reel.findViewById(R.id.imgDelClassifield).performClick();
		// Delete asks first; nothing is removed until the positive button is pressed.
		assertTrue(dialogText().contains(a.getString(R.string.msg_confirm_del)));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> shown(list(1)).size() == 2);
		// The remaining two keep newest-first order.
		assertEquals(Arrays.asList(BOAT, TACKLE), shown(list(1)));
	}

	/** J48 (with J4's search box); no match shows the empty picture. */
	@Test
	public void searchBoxFiltersClassifiedsAndCloseRestoresTabs() throws Exception {
		MainActivity a = openClassifieds();
		// The search results have their own list inside flClassifieldSearch, loaded with all three
		// listings before any search.
		ListView results = ((PullToRefreshListView) a.findViewById(R.id.flClassifieldSearch)
				.findViewById(R.id.lvClassifields)).getRefreshableView();
		waitFor(() -> shown(results).size() == 3);

		a.findViewById(R.id.imgSearch).performClick();
		idle();
		// Search mode hides the tab strip and shows the results frame.
		assertEquals(View.GONE, a.findViewById(android.R.id.tabs).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.flClassifieldSearch).getVisibility());
		TextView box = (TextView) a.findViewById(R.id.txtSearch);
		box.setText("reel");
		// IME_ACTION_SEARCH stands for the keyboard's search key, which starts the query.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> shown(results).size() == 1);
		assertEquals(REEL, shown(results).get(0));
		box.setText("kayak");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> shown(results).isEmpty());
		// An empty result shows the empty picture inside the search frame.
		assertEquals(View.VISIBLE, a.findViewById(R.id.flClassifieldSearch).findViewById(R.id.imgEmptyClassifield)
				.getVisibility());

		a.findViewById(R.id.tvCloseSearch).performClick();
		idle();
		assertEquals(View.VISIBLE, a.findViewById(android.R.id.tabs).getVisibility());
		// Closing leaves the frame INVISIBLE, not GONE, and brings the tabs back.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.flClassifieldSearch).getVisibility());
		// Closing also clears the box, so the next search starts empty.
		assertEquals("", box.getText().toString());
	}

	/** J48: the list shown again after a search has its ads once; failed refreshes (no network) stop on both lists. */
	@Test
	public void searchRestoresTheListWithItsAdsOnceAndFailedRefreshesStop() throws Exception {
		String token = new SignIn("bob@shok.test", "bob12345").loadDataFromNetwork().getToken();
		for (int i = 1; i <= 3; i++) {
			post(token, "Perth rod " + i);
		}
		MainActivity a = openClassifieds();
		final ListView results = results(a).getRefreshableView();
		waitFor(() -> shown(results).size() == 7);
		// Snapshot of the seven rows, ad included, before any search.
		List<String> before = shown(results);
		a.findViewById(R.id.imgSearch).performClick();
		search(a, "reel");
		waitFor(() -> shown(results).size() == 1);
		a.findViewById(R.id.tvCloseSearch).performClick();
		a.findViewById(R.id.imgSearch).performClick();
		idle();
		// Reopening search after a close must show the same seven rows, with the ad present once.
		assertEquals(before, shown(results));

		// refreshOffline runs on the search list while it shows, then on the All tab after the
		// close.
		refreshOffline(results(a));
		a.findViewById(R.id.tvCloseSearch).performClick();
		refreshOffline(tab(1));
	}

	/** J48: a search made before the first list came (here it failed: no network) still runs. */
	@Test
	public void searchBeforeTheFirstListRuns() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> GlobalApplication.getInstance().getAds() != null);
		// Network goes off before Classifieds is picked, so its first list request fails.
		network(false);
		final MainActivity a = pickClassifieds();
		// No pending requests means the failed load has finished before the network returns.
		waitFor(() -> a.getSpiceManager().getPendingRequestCount() == 0);
		network(true);
		a.findViewById(R.id.imgSearch).performClick();
		search(a, "reel");
		// The search made after the failure still brings back its one match.
		waitFor(() -> shown(results(a).getRefreshableView()).size() == 1);
	}

	/** J7 on Classifieds, J50 then J49 and the UploadService run (J58). */
	@Test
	public void postedClassifiedShowsWhileUploadingThenListsFromServer() throws Exception {
		signIn("ann@shok.test", "ann12345");
		MainActivity a = openClassifieds();
		waitFor(() -> shown(list(1)).size() == 3);
		UploadClassifieldsActivity form = openForm(a);
		// The form starts with the signed-in user's phone and e-mail.
		assertEquals("0400000001", text(form, R.id.txtPhone));
		assertEquals("ann@shok.test", text(form, R.id.txtEmail));

		((TextView) form.findViewById(R.id.txtMessage)).setText("Kayak with paddle");
		((TextView) form.findViewById(R.id.txtPrice)).setText("350");
		((TextView) form.findViewById(R.id.txtPhone)).setText("0411111111");
		// A photo is picked first, so the later checks reach the address rules.
		pickPhoto(form);
		AutoCompleteTextView address = (AutoCompleteTextView) form.findViewById(R.id.txtClassifieldsAddress);
		// A typed suburb has no position of its own: the saved suburb's is not used for it.
		address.requestFocus();
		address.setText("Sydney, NSW");
		// The typed "Sydney, NSW" matches no known position, so posting alerts.
		expectAlert(form, form.getString(R.string.msg_location_not_exist));
		address.requestFocus();
		address.setText("Bondi");
		// Suggestions for "Bondi" arrive asynchronously, so the test waits for the adapter to
		// fill.
		waitFor(() -> address.getAdapter().getCount() > 0);
		// Robolectric reports every window as GONE, so the view does not open its own suggestions.
		address.showDropDown();
		idle();
		address.setListSelection(0);
		// Completing from suggestion 0 replaces the text and gives the listing that suggestion's
		// position.
		address.performCompletion();
		assertEquals("Bondi Beach, New South Wales", address.getText().toString());
		form.findViewById(R.id.tvPost).performClick();
		// A valid post finishes the form right away; the upload runs later in UploadService.
		assertTrue(form.isFinishing());
		backToMain(form);
		UserInfo user = PreferenceHelper.getObject(app, "user_login", UserInfo.class);
		// Posting also stores the chosen suburb and the new phone on the saved user.
		assertEquals("Bondi Beach, New South Wales", user.getLocation());
		assertEquals("0411111111", user.getPhone());
		// Resume follows the restart and the result, in the order Android uses.
		main.resume();
		idle();
		// The new listing shows on top at once, before any upload has run.
		assertEquals(Arrays.asList("Kayak with paddle", BOAT, REEL, TACKLE), shown(list(1)));
		View top = row(list(1), 0);
		assertEquals(View.VISIBLE, top.findViewById(R.id.progressUploading).getVisibility());
		while (shadowOf(a).getNextStartedActivity() != null) {
		}
		list(1).performItemClick(top, list(1).getHeaderViewsCount(), 0);
		// A row still uploading does not open the photo preview.
		assertNull("no photo preview while uploading", shadowOf(a).getNextStartedActivity());

		runUploadService();
		// The count stays at four: the server's copy replaces the local row instead of adding one.
		waitFor(() -> shown(list(1)).size() == 4 && !adapter(list(1)).getItem(0).isUploading());
		assertEquals("Kayak with paddle", shown(list(1)).get(0));
		String listed = texts(row(list(1), 0));
		assertTrue(listed, listed.contains("Bondi Beach, New South Wales\nKayak with paddle\nA$350.00 ONO\nPosted by Ann - "));
		// The latitude comes from the chosen suggestion, stored as text.
		assertEquals("-33.8915", adapter(list(1)).getItem(0).getLat());
	}

	/** J51 through the card screen (J63). */
	@Test
	public void premiumListingIsPostedOnlyAfterPayment() throws Exception {
		signIn("ann@shok.test", "ann12345");
		MainActivity a = openClassifieds();
		waitFor(() -> shown(list(1)).size() == 3);
		UploadClassifieldsActivity form = openForm(a);
		((TextView) form.findViewById(R.id.txtMessage)).setText("Fish finder");
		((TextView) form.findViewById(R.id.txtPrice)).setText("90");
		pickPhoto(form);
		// Checking premium shows a notice dialog, which must be dismissed before posting.
		form.findViewById(R.id.chkPremium).performClick();
		assertTrue(dialogText().contains(form.getString(R.string.msg_premium_notify)));
		ShadowDialog.getLatestDialog().dismiss();

		// The billing stand-in declines: the card screen stays with the error, Back returns nothing.
		ActivityController<CreditCardPaymentActivity> card = payByCard(form);
		assertTrue(dialogText().contains("declined"));
		assertFalse(card.get().isFinishing());
		card.get().findViewById(R.id.llBack).performClick();
		// Back's result is passed to the form, which stays open and saves nothing locally.
		shadowOf(form).receiveResult(payRequest, shadowOf(card.get()).getResultCode(), shadowOf(card.get()).getResultIntent());
		assertFalse(form.isFinishing());
		assertTrue(form.getDatabaseHelper().getClassifieldsDao().queryForAll().isEmpty());

		// A one-element array lets the anonymous processor record the amount, since a local
		// variable it captures cannot be reassigned.
		final double[] charged = new double[1];
		CardProvider.setProcessor(new CardProvider.Processor() {
			@Override
			public String charge(String number, String expiry, String cvc, double amount, String currency, String what) {
				charged[0] = amount;
				// A JSON body with a token counts here as a successful charge.
				return "{\"stripe_token\":\"tok_premium\"}";
			}
		});
		card = payByCard(form);
		assertTrue(card.get().isFinishing());
		// The premium fee charged is exactly 5.0; a delta of 0 demands an exact match.
		assertEquals(5.0, charged[0], 0);
		shadowOf(form).receiveResult(payRequest, shadowOf(card.get()).getResultCode(), shadowOf(card.get()).getResultIntent());
		// A paid result finishes the form, which then posts as in the free case.
		assertTrue(form.isFinishing());
		backToMain(form);
		main.resume();
		runUploadService();
		waitFor(() -> shown(list(1)).size() == 4 && !adapter(list(1)).getItem(0).isUploading());
		assertEquals("Fish finder", shown(list(1)).get(0));
		assertTrue(adapter(list(1)).getItem(0).isPremiumListing());
		int highlight = a.getResources().getColor(R.color.main);
		// The premium row's frame uses the main colour, while the next, ordinary row's frame uses
		// another.
		assertEquals(highlight, ((ColorDrawable) row(list(1), 0).findViewById(R.id.llClassifieldsFrame).getBackground()).getColor());
		assertTrue(highlight != ((ColorDrawable) row(list(1), 1).findViewById(R.id.llClassifieldsFrame).getBackground()).getColor());
	}

	/** J50's input checks, in the form's order. */
	@Test
	public void classifiedFormChecksEachFieldInOrder() throws Exception {
		signIn("bob@shok.test", "bob12345");
		// The form is started directly, without the home screen, because only its checks matter
		// here.
		UploadClassifieldsActivity form = start(UploadClassifieldsActivity.class, null);
		((TextView) form.findViewById(R.id.txtPhone)).setText("");
		((TextView) form.findViewById(R.id.txtEmail)).setText("");
		// Phone, e-mail and address are cleared first, so every field starts empty.
		form.findViewById(R.id.imgDelAddress).performClick();
		// Each "required" message is this prefix followed by the field's name.
		String required = form.getString(R.string.msg_input_require) + " ";

		// Each post reports only the first failing check, so fields are filled one at a time in
		// the order the form checks them.
		expectAlert(form, required + "Description");
		((TextView) form.findViewById(R.id.txtMessage)).setText("Bait pump");
		expectAlert(form, required + "Phone");
		((TextView) form.findViewById(R.id.txtPhone)).setText("0400000002");
		expectAlert(form, required + "Email");
		((TextView) form.findViewById(R.id.txtEmail)).setText("bob@shok.test");
		expectAlert(form, required + "Price");
		((TextView) form.findViewById(R.id.txtPrice)).setText("15");
		expectAlert(form, required + "Location");
		((TextView) form.findViewById(R.id.txtClassifieldsAddress)).setText("Nowhere, NSW");
		expectAlert(form, form.getString(R.string.msg_photo_require));
		pickPhoto(form);
		// With a photo present, "Nowhere, NSW" is rejected as an invalid address.
		expectAlert(form, form.getString(R.string.msg_address_invalid));
		// Bob's saved suburb "Bondi" is not in the suburb table, so a typed suburb has no position.
		((TextView) form.findViewById(R.id.txtClassifieldsAddress)).setText("Manly, NSW");
		// A well-formed suburb without a position of its own fails the position check instead.
		expectAlert(form, form.getString(R.string.msg_location_not_exist));
		assertFalse(form.isFinishing());
		// Every failed post left the local classifieds table empty.
		assertTrue(form.getDatabaseHelper().getClassifieldsDao().queryForAll().isEmpty());
	}

	private void expectAlert(Activity form, String message) {
		form.findViewById(R.id.tvPost).performClick();
		// Runs pending work so the alert exists before it is read.
		idle();
		// Passes the dialog's text as the failure message, so a mismatch shows what was actually
		// displayed.
		assertTrue(dialogText(), dialogText().contains(message));
		// Dismissing keeps the next getLatestDialog from finding this alert again.
		ShadowDialog.getLatestDialog().dismiss();
	}

	/** The device's GPS reports a position near Cronulla. */
	private void reportPositionNearCronulla() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-34.05);
		here.setLongitude(151.15);
		// Stamped with the current time, as a fresh fix would be.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** Starts the app on the wall, waits for its ads, then picks Classifieds in the overflow menu. */
	private MainActivity openClassifieds() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> GlobalApplication.getInstance().getAds() != null);
		return pickClassifieds();
	}

	private MainActivity pickClassifieds() {
		final MainActivity a = main.get();
		a.findViewById(R.id.rlSelectedMenu).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		// The menu index is looked up by its label, so reordering the menu array does not break
		// the tests.
		int item = Arrays.asList(a.getResources().getStringArray(R.array.main_menu_text)).indexOf("Classifieds");
		((ListView) menu.getContentView().findViewById(R.id.lvOverflowMenu)).performItemClick(null, item, item);
		idle();
		return a;
	}

	/** Add on the Classifieds view; the home screen goes to the background while the form is up. */
	private UploadClassifieldsActivity openForm(MainActivity a) throws Exception {
		// Drains services started so far, so later lookups begin after the form opens.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		a.findViewById(R.id.imgAdd).performClick();
		// The intent is kept because backToMain needs it to route the form's result.
		formRequest = shadowOf(a).getNextStartedActivityForResult().intent;
		// The home screen pauses and stops while the form covers it, as on a device.
		main.pause().stop();
		UploadClassifieldsActivity form = Robolectric.buildActivity(UploadClassifieldsActivity.class, formRequest)
				.setup().windowFocusChanged(true).get();
		idle();
		return form;
	}

	/** Android restarts the home screen and hands it the form's result before resuming it. */
	private void backToMain(Activity form) {
		main.restart();
		// Hands over the form's result code and data against the intent recorded at launch.
		shadowOf(main.get()).receiveResult(formRequest, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	private ActivityController<CreditCardPaymentActivity> payByCard(Activity form) {
		// Post with premium checked opens a dialog asking how to pay.
		form.findViewById(R.id.tvPost).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.tvSendViaCredit).performClick();
		// Kept for receiveResult in the premium test.
		payRequest = shadowOf(form).getNextStartedActivityForResult().intent;
		ActivityController<CreditCardPaymentActivity> card = Robolectric.buildActivity(CreditCardPaymentActivity.class, payRequest)
				.setup();
		CreditCardPaymentActivity screen = card.get();
		((TextView) screen.findViewById(R.id.txtCardNumber)).setText("4242424242424242");
		((TextView) screen.findViewById(R.id.txtExpiry)).setText("12/30");
		((TextView) screen.findViewById(R.id.txtCvc)).setText("123");
		// Done submits the card; idle lets the charge and its dialog or finish happen before
		// returning.
		screen.findViewById(R.id.tvDone).performClick();
		idle();
		return card;
	}

	private void pickPhoto(Activity form) throws Exception {
		form.findViewById(R.id.imgClassifieldAvatar).performClick();
		Intent roll = shadowOf(form).getNextStartedActivityForResult().intent;
		// The photo button must open the camera roll screen.
		assertEquals(CameraRollActivity.class.getName(), roll.getComponent().getClassName());
		File file = new File(app.getCacheDir(), "item.png");
		FileOutputStream out = new FileOutputStream(file);
		// Writes an 8×8 PNG to the cache directory and returns its path under image_path, as the
		// camera roll would.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(form).receiveResult(roll, Activity.RESULT_OK, new Intent().putExtra("image_path", file.getPath()));
	}

	/** Runs the upload service the form started, as Android would. */
	private void runUploadService() {
		Intent started = shadowOf(app).getNextStartedService();
		// Skips other started services until UploadService turns up; it relies on the form having
		// started one.
		while (!UploadService.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(app).getNextStartedService();
		}
		// Creates the service and delivers the start intent with flags 0 and start ID 1.
		Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
	}

	private void post(String token, String message) throws Exception {
		// Each seed listing costs 10 and sits at a Perth position, far from the Cronulla fix.
		Map<String, String> form = new HashMap<String, String>();
		form.put("token", token);
		form.put("message", message);
		form.put("price", "10");
		form.put("lat", "-31.95");
		form.put("lng", "115.86");
		// The post must succeed, or the row counts in the tests would be off.
		assertTrue(HttpRequest.post(server.baseUrl() + "classifieds.json").form(form).ok());
	}

	/** The list of a Classifieds tab: 0 = Closest, 1 = All. */
	private ListView list(int tab) {
		return tab(tab).getRefreshableView();
	}

	private PullToRefreshListView tab(int tab) {
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewpager);
		// The page adapter's fragment for the tab gives its view, where the pull-to-refresh list
		// lives.
		View page = ((TabPagerAdapter) pager.getAdapter()).getItem(tab).getView();
		return (PullToRefreshListView) page.findViewById(R.id.lvClassifields);
	}

	/** The search results' list. */
	private static PullToRefreshListView results(Activity a) {
		return (PullToRefreshListView) a.findViewById(R.id.flClassifieldSearch).findViewById(R.id.lvClassifields);
	}

	private static void search(Activity a, String term) {
		TextView box = (TextView) a.findViewById(R.id.txtSearch);
		box.setText(term);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static ClassifieldsAdapter adapter(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// The list wraps the adapter to add its header; the wrapper is unwrapped to reach the
		// classifieds adapter.
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		return (ClassifieldsAdapter) a;
	}

	private static View row(ListView lv, int position) {
		// Builds a fresh row with no recycled view, so the list's own on-screen rows are left
		// alone.
		return adapter(lv).getView(position, null, lv);
	}

	/** What each row shows: its message, or "[ad]" for an ad banner. */
	private static List<String> shown(ListView lv) {
		List<String> out = new ArrayList<String>();
		ClassifieldsAdapter a = adapter(lv);
		// A list with no adapter yet counts as empty, so waitFor can poll before the first load.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = row(lv, i);
			// The ad check comes first; an ad row's message is not read.
			out.add(row.findViewById(R.id.imgAd).getVisibility() == View.VISIBLE ? "[ad]" : text(row, R.id.tvClassifieldsMessage));
		}
		return out;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Searches the whole window's decor view for the id.
		return text(activity.getWindow().getDecorView(), id);
	}
}
