/*
 * Checks the app's input rules and helpers. On each Done press, the registration and sign-in forms
 * name the first missing or invalid field in a dialog. The date and price helpers parse server UTC
 * stamps and format prices. The suburb and state tables from the app's database answer lookups.
 * The form tests fill one field after each failed press, so the sequence of messages proves the
 * order of the checks. generalUtilRules swaps the default time zone of both date libraries and
 * restores them in a finally block.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelrelix.shok.db.DatabaseHelper;
import com.pelrelix.shok.db.ISuburbDao;
import com.pelrelix.shok.db.IStateDao;
import com.pelrelix.shok.domain.Suburb;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.utility.Utilities;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.joda.time.DateTimeZone;
import org.junit.Test;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RulesTest extends ShokTestBase {

	/** Clicks Done and returns the alert's text. */
	private static String done(Activity activity) throws Exception {
		// The click's effects are posted to the main looper; idle runs them so the alert shows
		// before dialogText reads it, and dialogText gives an empty string when no dialog is
		// showing.
		activity.findViewById(R.id.tvDone).performClick();
		idle();
		return dialogText();
	}

	private String required(String label) {
		// The required message is the resource text, a space, then the label, so the label comes
		// last.
		return app.getString(R.string.msg_input_require) + " " + label;
	}

	private String notValid(String label) {
		// The invalid message reverses that order: the label, a space, then the resource text.
		return label + " " + app.getString(R.string.msg_not_valid);
	}

	@Test
	public void registerChecksEachFieldInOrder() throws Exception {
		AccountActivity a = start(AccountActivity.class, null);
		int[] fields = { R.id.txtAddressName, R.id.txtNickname, R.id.txtPhone, R.id.txtEmail, R.id.txtAddress,
				R.id.txtSuburb, R.id.txtState, R.id.txtPostCode, R.id.txtPassword, R.id.txtConfirm };
		String[] labels = { "Name", "Nickname", "Phone", "Email", "Street Address", "Suburb", "State", "Post code",
				"Password", "Confirm Password" };
		String[] values = { "Eve Evans", "Eve", "0400000009", "eve@shok.test", "9 Wharf Rd", "Manly",
				"New South Wales", "2095", "eve12345", "eve12345x" };
		// Done is pressed before field i is filled, so the message names field i only when every
		// earlier field has passed. After the loop all ten fields are filled, but Confirm differs
		// from Password by a trailing x.
		for (int i = 0; i < fields.length; i++) {
			assertTrue(labels[i], done(a).contains(required(labels[i])));
			AccountTest.type(a, fields[i], values[i]);
		}
		// Mismatched passwords are reported before the birthday is asked for.
		assertTrue(done(a).contains(app.getString(R.string.msg_not_match)));
		AccountTest.type(a, R.id.txtConfirm, "eve12345");
		assertTrue(done(a).contains(required("Birthday")));
		// Day 45 does not exist, so the birthday is now refused as not valid rather than as
		// missing.
		AccountTest.type(a, R.id.txtBirth, "45/12/1990");
		assertTrue(done(a).contains(notValid("Birthday")));
		// 12/31/1990 is accepted, so the birthday is read month first.
		AccountTest.type(a, R.id.txtBirth, "12/31/1990");
		// eve@shok, which has no dotted domain, fails the e-mail format check.
		AccountTest.type(a, R.id.txtEmail, "eve@shok");
		assertTrue(done(a).contains(notValid("Email")));
		AccountTest.type(a, R.id.txtEmail, "ann@shok.test");
		// 9999 is not a known post code, as the table test below also shows, so the suburb and
		// post code pair is refused together.
		AccountTest.type(a, R.id.txtPostCode, "9999");
		assertTrue(done(a).contains(notValid("Suburb or Postcode")));

		// A registered e-mail is refused after the server probe.
		AccountTest.type(a, R.id.txtPostCode, "2095");
		// Every local check passes now. The e-mail belongs to an account already on the test
		// server, so the duplicate message only arrives after the asynchronous request, which is
		// why waitFor is used here instead of done.
		a.findViewById(R.id.tvDone).performClick();
		waitFor(() -> dialogText().contains(app.getString(R.string.msg_err_email_duplicate)));
	}

	@Test
	public void signInChecksFieldsBeforeAsking() throws Exception {
		SignInActivity a = start(SignInActivity.class, null);
		// On an empty form the e-mail is checked first.
		assertTrue(done(a).contains(required("Email")));
		AccountTest.type(a, R.id.txtEmail, "ann");
		assertTrue(done(a).contains(required("Password")));
		AccountTest.type(a, R.id.txtPassword, "ann12345");
		// With both fields filled, the e-mail format is checked next and the screen stays open.
		assertTrue(done(a).contains(notValid("Email")));
		assertFalse(a.isFinishing());
	}

	@Test
	public void generalUtilRules() {
		// A zone away from UTC, so a stamp read as local time would be off by hours.
		TimeZone zone = TimeZone.getDefault();
		// Brisbane is UTC+10 all year with no daylight saving, so a parse that ignored the UTC
		// suffix would be off by exactly ten hours.
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Brisbane"));
		// Joda-Time keeps its own default zone apart from the JDK's, so both are switched.
		DateTimeZone.setDefault(DateTimeZone.forID("Australia/Brisbane"));
		try {
			checkGeneralUtil();
		} finally {
			// Both defaults are restored even when an assertion fails, so later tests in the same
			// JVM see the original zone.
			TimeZone.setDefault(zone);
			DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
		}
	}

	private void checkGeneralUtil() {
		DateTimeFormatter server = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US)
				.withZone(ZoneOffset.UTC);
		// Rounds down to whole seconds because the stamp carries no milliseconds; e.g.
		// 1700000000123 ms gives 1700000000 s, minus 3600 is 1699996400, so 1699996400000 ms.
		long hourAgo = (System.currentTimeMillis() / 1000 - 3600) * 1000;
		String stamp = server.format(Instant.ofEpochMilli(hourAgo));

		// All three parsers must honour the UTC suffix and return the same instant.
		assertEquals(hourAgo, GeneralUtil.stringToDateTime(stamp, GeneralUtil.ISO_DATE_FORMAT).getMillis());
		assertEquals(hourAgo, GeneralUtil.stringToDate(stamp, "yyyy-MM-dd HH:mm:ss zzz").getTime());
		assertEquals(hourAgo, Utilities.stringToDate(stamp, "yyyy-MM-dd HH:mm:ss zzz").getTime());
		// A string that does not parse reads as now.
		assertTrue(Math.abs(GeneralUtil.stringToDate("soon", "yyyy-MM-dd HH:mm:ss zzz").getTime()
				- System.currentTimeMillis()) < 5000);

		String inThreeDays = server.format(Instant.now().plusSeconds(3 * 86400));
		String tenDaysAgo = server.format(Instant.now().minusSeconds(10 * 86400));
		// An empty expiry counts as zero days.
		assertEquals(0, GeneralUtil.getUserExpiryDays(""));
		// Past expiries come back negative: three days ahead gives 3 and ten days back gives -10.
		assertEquals(3, GeneralUtil.getUserExpiryDays(inThreeDays));
		assertEquals(-10, GeneralUtil.getUserExpiryDays(tenDaysAgo));

		// Prices get the A$ symbol, thousands grouping and two decimals: 1234.5 becomes A$1,234.50
		// and 5 becomes A$5.00.
		assertEquals("A$1,234.50", GeneralUtil.getPriceString(1234.5));
		assertEquals("A$5.00", GeneralUtil.getPriceString(5));
	}

	@Test
	public void suburbAndStateTablesFromShippedDatabase() throws Exception {
		// OrmLite counts references to the helper, so the releaseHelper in finally balances this
		// getHelper even when an assertion fails.
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		try {
			ISuburbDao suburbs = helper.getSuburbDao();
			IStateDao states = helper.getStateDao();
			assertTrue(suburbs.isValidSuburb("Manly"));
			// Suburb names must match in full: the prefix Man is no suburb, although it matches
			// two rows in the filter below.
			assertFalse(suburbs.isValidSuburb("Man"));
			assertTrue(suburbs.verifyPostCode("2095"));
			assertFalse(suburbs.verifyPostCode("9999"));
			List<Suburb> found = suburbs.query(suburbs.filter("Man"));
			assertEquals(2, found.size());

			assertTrue(states.isValidState("Victoria"));
			// States are accepted by either full name or short name.
			assertTrue(states.isValidState("VIC"));
			assertFalse(states.isValidState("Narnia"));
			// queryForFeild takes id, full name and short name in that order; id 1 is New South
			// Wales, id 3 is QLD, and an unknown id gives null.
			assertEquals("New South Wales", states.queryForFeild("1", null, null).getStateName());
			assertEquals("QLD", states.queryForFeild("3", null, null).getStateShortName());
			assertEquals(null, states.queryForFeild("99", null, null));
			// The given filters must all match; none given matches any state.
			assertEquals("VIC", states.queryForFeild(null, "Victoria", "VIC").getStateShortName());
			// Id 1 is New South Wales, so adding the name Victoria leaves no match.
			assertEquals(null, states.queryForFeild("1", "Victoria", null));
			assertTrue(states.queryForFeild(null, null, null) != null);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
}
