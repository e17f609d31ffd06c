/*
 * Robolectric tests of the account screens: the me view's sign-up and sign-in links, the bundled
 * terms page, registration, suburb suggestions, importing a contact and filling the address from
 * the device location. Static helpers drive the register screen as a user would: they focus a
 * field before typing into it and pick a suburb from its drop-down, and fillForm chains them into
 * one valid form. Contacts answers the contact queries that the import makes, and Geo replaces
 * Geocoder's reverse lookup and records each position it is asked about. The contacts provider is
 * registered before the screen opens, and Geo is applied through the test's Config.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.request.SignIn;
import com.pelrelix.shok.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountTest extends ShokTestBase {

	/**
	 * The cast assumes the id names a TextView or a subclass such as EditText; any other view
	 * throws ClassCastException.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String value) {
		// Focus comes first so the field owns focus when its text changes, as after a tap; the
		// suburb drop-down and the check that runs when focus later leaves the field both depend
		// on that.
		activity.findViewById(id).requestFocus();
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Opens the register screen with window focus, as on a device (suggestions drop down only then). */
	static AccountActivity open() {
		// setup runs the lifecycle through resume and visible, and windowFocusChanged(true) then
		// gives the window focus.
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().windowFocusChanged(true).get();
		// Robolectric's window session does not report the app window as visible; the window manager would.
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
				"handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		// Runs the work posted by the steps above so the screen has settled before the caller
		// types.
		idle();
		return activity;
	}

	/** Types a prefix into the suburb field, waits for the suggestions and picks the named one. */
	static String pickSuburb(final Activity activity, String prefix, String name) throws Exception {
		final AutoCompleteTextView suburb = (AutoCompleteTextView) activity.findViewById(R.id.txtSuburb);
		type(activity, R.id.txtSuburb, prefix);
		// The popup opens only after the adapter's filter has returned its results, and Android's
		// Filter does its filtering on a background thread, so a single idle would not be enough.
		waitFor(() -> suburb.isPopupShowing());
		// Every suggestion is collected, one per line, so a failed pick reports what was offered
		// and callers can check the order.
		String shown = "";
		int pick = -1;
		for (int i = 0; i < suburb.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter with null convertView and parent, so the
			// result does not depend on which popup rows have been laid out.
			View row = suburb.getAdapter().getView(i, null, null);
			String item = ((TextView) row.findViewById(R.id.tvSuburb)).getText().toString();
			shown += item + "\n";
			if (item.equals(name)) {
				// If the name appears more than once, the last match is picked.
				pick = i;
			}
		}
		assertTrue(shown, pick >= 0);
		suburb.setListSelection(pick);
		// With a list selection set, performCompletion replaces the text with the adapter's string
		// for that row and calls the item-click listener, as a tap would; the suburb test below
		// shows this fills in post code and state.
		suburb.performCompletion();
		idle();
		return shown;
	}

	@Test
	public void meViewLeadsToSignUpAndSignIn() throws Exception {
		// MainActivity chooses its view from the VIEW_KEY extra, here the me icon.
		Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.VIEW_KEY, R.drawable.me_icon);
		MainActivity main = start(MainActivity.class, intent);
		waitFor(() -> main.findViewById(R.id.tvSignUp) != null);
		assertTrue(texts(main.findViewById(R.id.tvTerms)).contains("Sign up"));

		main.findViewById(R.id.tvSignUp).performClick();
		assertEquals(TermsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.tvSignIn).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		// Sending RESULT_OK back, as a finished sign-in screen would, is what makes the me view go
		// on to MeActivity.
		shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		Intent me = shadowOf(main).getNextStartedActivity();
		assertEquals(MeActivity.class.getName(), me.getComponent().getClassName());
		// Registration sets the same extra, as the register test checks.
		assertTrue(me.getBooleanExtra("from_sign_in", false));
	}

	@Test
	public void termsShowBundledFileAndAgreeOpensRegister() throws Exception {
		TermsActivity terms = start(TermsActivity.class, null);
		WebView web = (WebView) terms.findViewById(R.id.webMeTerm);
		assertEquals("file:///android_asset/terms.html", shadowOf(web).getLastLoadedUrl());
		// The URL check alone would pass with no such asset; this check also requires the bundled
		// file to have bytes to read.
		assertTrue(app.getAssets().open("terms.html").available() > 0);

		terms.findViewById(R.id.tvAgree).performClick();
		assertEquals(AccountActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
		terms.findViewById(R.id.tvCancel).performClick();
		// Cancel closes the terms screen rather than starting another.
		assertTrue(terms.isFinishing());
	}

	/** Fills every field validly; the suburb is picked from the suggestions, which fills post code and state. */
	static void fillForm(Activity activity, String email) throws Exception {
		type(activity, R.id.txtAddressName, "Eve Evans");
		type(activity, R.id.txtNickname, "Eve");
		type(activity, R.id.txtPhone, "0400000009");
		type(activity, R.id.txtEmail, email);
		type(activity, R.id.txtBirth, "12/31/1991");
		type(activity, R.id.txtPassword, "eve12345");
		type(activity, R.id.txtConfirm, "eve12345");
		type(activity, R.id.txtAddress, "9 Wharf Rd");
		pickSuburb(activity, "Man", "Manly");
	}

	@Test
	public void registerCreatesFreeAccountAndOpensMe() throws Exception {
		final AccountActivity account = open();
		fillForm(account, "eve@shok.test");
		account.findViewById(R.id.tvDone).performClick();
		// Registration goes to the server before anything is started, so the test waits; peek
		// leaves the intent in place for getNextStartedActivity below.
		waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);

		Intent next = shadowOf(account).getNextStartedActivity();
		assertEquals(MeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("from_sign_in", false));
		// The register screen finishes itself after starting MeActivity.
		assertTrue(account.isFinishing());
		// The signed-in user is stored in preferences as a UserInfo object under user_login, and a
		// newly registered account is free.
		UserInfo stored = PreferenceHelper.getObject(app, "user_login", UserInfo.class);
		assertEquals("Eve", stored.getNickname());
		assertTrue(stored.isFree());
		// The picked state's short name was sent, and the server knows the new password.
		assertEquals("NSW", stored.getState());
		// A fresh sign-in with the registration's e-mail and password must return the same uid,
		// which shows the server stored that password for this account.
		assertEquals(stored.getUid(), new SignIn("eve@shok.test", "eve12345").loadDataFromNetwork().getUid());

		// MeActivity is started with the exact intent the register screen sent, to check that the
		// intent is enough for it to show the new nickname.
		final MeActivity me = start(MeActivity.class, next);
		waitFor(() -> texts(me.getWindow().getDecorView()).contains("Eve"));
	}

	@Test
	public void suburbSuggestionsComeFromDatabaseAndFillPostCodeAndState() throws Exception {
		AccountActivity account = open();
		String shown = pickSuburb(account, "Man", "Manly");
		// The exact string fixes both the order and the count: only these two rows match the
		// prefix.
		assertEquals("Manly\nMandurah\n", shown);
		assertEquals("Manly", text(account, R.id.txtSuburb));
		assertEquals("2095", text(account, R.id.txtPostCode));
		// The state field shows the full name, while registration stores the short form, as the
		// NSW check in the register test shows.
		assertEquals("New South Wales", text(account, R.id.txtState));

		// A suburb that is not in the table pulls the focus back when the user moves on.
		type(account, R.id.txtSuburb, "Nowhereville");
		// Moving focus to another field runs the suburb check; an unknown suburb takes focus back
		// and keeps the typed text.
		account.findViewById(R.id.txtState).requestFocus();
		idle();
		assertTrue(account.findViewById(R.id.txtSuburb).hasFocus());
		assertEquals("Nowhereville", text(account, R.id.txtSuburb));
	}

	/** Serves the picked contact and its phone, e-mail and postal rows, as the Contacts provider would. */
	public static class Contacts extends QueryOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The contact itself is asked for by appending id 42 to the contacts URI; the data
			// queries are told apart by path.
			String path = uri.getPath();
			if (path.equals("/contacts/42")) {
				// The three values fill whatever columns the caller projects, in the caller's
				// order, so the projection must list exactly three columns in that order.
				MatrixCursor c = new MatrixCursor(projection);
				c.addRow(new Object[] { "42", "1", "Gil Grant" });
				return c;
			}
			MatrixCursor c;
			// Any path other than the phone and e-mail paths is taken to be the postal query.
			if (path.startsWith("/data/phones")) {
				c = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NUMBER });
				c.addRow(new Object[] { "42", "0411222333" });
			} else if (path.startsWith("/data/emails")) {
				c = new MatrixCursor(new String[] { Email.CONTACT_ID, Email.DATA });
				c.addRow(new Object[] { "42", "gil@example.com" });
			} else {
				// The postal query must pass the postal MIME type as its second selection
				// argument; the contact id is the first.
				assertEquals(StructuredPostal.CONTENT_ITEM_TYPE, args[1]);
				c = new MatrixCursor(new String[] { StructuredPostal.CONTACT_ID, StructuredPostal.STREET,
						StructuredPostal.POSTCODE, StructuredPostal.REGION });
				c.addRow(new Object[] { "42", "5 Pier St", "3000", "VIC" });
			}
			// Only contact 42 has data; a query for any other id gets the same columns with no
			// rows.
			return "42".equals(args[0]) ? c : new MatrixCursor(c.getColumnNames());
		}
	}

	@Test
	public void importFromContactFillsTheForm() throws Exception {
		// Registered before the screen opens so that its content resolver queries reach Contacts.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		AccountActivity account = open();
		account.findViewById(R.id.imgBookmark).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());

		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42");
		// The picker's answer is the contact URI, from which the screen queries name, phone,
		// e-mail and postal rows.
		shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals("Gil Grant", text(account, R.id.txtAddressName));
		assertEquals("0411222333", text(account, R.id.txtPhone));
		assertEquals("gil@example.com", text(account, R.id.txtEmail));
		assertEquals("5 Pier St", text(account, R.id.txtAddress));
		assertEquals("3000", text(account, R.id.txtPostCode));
		// Post code and state are copied straight from the postal row, so the state stays in its
		// short form here, unlike after a suburb pick.
		assertEquals("VIC", text(account, R.id.txtState));
	}

	/** Geocoder answer for the app's own Geocoder (Robolectric's shadow only answers per instance). */
	@Implements(Geocoder.class)
	public static class Geo {
		/**
		 * Static so that it outlives each shadow instance; tests must clear it first.
		 */
		static final List<double[]> asked = new ArrayList<double[]>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			asked.add(new double[] { lat, lng });
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "1 Ocean St");
			address.setAddressLine(1, "Manly NSW 2095");
			address.setSubAdminArea("Manly");
			address.setAdminArea("New South Wales");
			address.setPostalCode("2095");
			List<Address> list = new ArrayList<Address>();
			list.add(address);
			return list;
		}
	}

	@Test
	@Config(shadows = Geo.class)
	public void fillFromLocationUsesGeocodedAddress() throws Exception {
		// Cleared because the list is static and still holds positions from earlier tests.
		Geo.asked.clear();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-33.7969);
		here.setLongitude(151.2840);
		here.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// With fine location granted and this fix planted, the screen can read a position from the
		// GPS provider.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		final AccountActivity account = open();
		account.findViewById(R.id.imgLocation).performClick();
		// The address is filled in after the click returns, so the test waits for the post code to
		// appear.
		waitFor(() -> text(account, R.id.txtPostCode).length() > 0);
		// The latitude passed to the geocoder must be the planted fix's, within 1e-6.
		assertEquals(-33.7969, Geo.asked.get(0)[0], 1e-6);
		assertEquals("Manly", text(account, R.id.txtSuburb));
		assertEquals("New South Wales", text(account, R.id.txtState));
		assertEquals("1 Ocean St", text(account, R.id.txtAddress));
	}
}
