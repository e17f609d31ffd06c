/*
 * Drives a free account's upgrade from the Catch menu item, through the premium prompt and the
 * payment chooser, to the card or PayPal screen. It then feeds that screen's result back into
 * MainActivity and checks that the account became paid, both in the stored session and on the
 * server. Each upgrade test first presses Done with no processor set and expects a failure dialog
 * and an unchanged account. It then installs a processor lambda and presses Done again. The card
 * form test counts processor calls to show that the field checks run before any charge is made.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelix.shok.domain.PaymentDetail;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.request.SignIn;
import com.pelrelix.shok.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import billing.CardProvider;
import billing.PaypalProvider;

/** J6 upgrade from the Catch gate through the payment chooser and the card and PayPal screens; the card form's checks. */
public class PaymentTest extends ShokTestBase {

	/**
	 * The card and PayPal processors are static settings shared by every test, so clearing both
	 * after each test keeps one test's approving lambda from answering the next test's payment.
	 */
	@After
	public void noPayments() {
		CardProvider.setProcessor(null);
		PaypalProvider.setProcessor(null);
	}

	@Test
	public void freeUserUpgradesByCard() throws Exception {
		// Signs in as a free account through the app's own request, so MainActivity starts with a
		// stored session that still needs the upgrade.
		signIn("bob@shok.test", "bob12345");
		MainActivity main = start(MainActivity.class, null);
		IntentForResult pay = upgradeFromCatch(main, R.id.tvSendViaCredit);
		assertEquals(CreditCardPaymentActivity.class.getName(), pay.intent.getComponent().getClassName());
		// The chooser passes the price inside a PaymentDetail extra; the 0.001 tolerance absorbs
		// the rounding of the double 34.95.
		assertEquals(34.95, ((PaymentDetail) pay.intent.getSerializableExtra("payment_data")).getAmount(), 0.001);

		CreditCardPaymentActivity card = start(CreditCardPaymentActivity.class, pay.intent);
		MeTest.fillCard(card);
		MeTest.bar(card, R.id.tvDone).performClick();
		// With no processor installed the charge fails; the screen stays open and shows a dialog
		// that mentions the decline.
		assertTrue(dialogText(), dialogText().contains("declined"));
		assertFalse(card.isFinishing());
		// Asks the server through a fresh sign-in rather than reading the stored session, so the
		// test shows the failed charge left the account free on the server.
		assertTrue(new SignIn("bob@shok.test", "bob12345").loadDataFromNetwork().isFree());

		// From here every charge returns a token, so the same Done press now succeeds and the
		// screen finishes with a result.
		CardProvider.setProcessor((number, expiry, cvc, amount, currency, description) -> "{\"stripe_token\":\"tok_up\"}");
		MeTest.bar(card, R.id.tvDone).performClick();
		assertTrue(card.isFinishing());
		assertUpgraded(main, pay, card);
		// The test expects no stored transaction token key to remain once the upgrade has gone
		// through.
		assertFalse(PreferenceHelper.hasKey(app, "stripe_transaction_token"));
	}

	@Test
	public void freeUserUpgradesByPaypal() throws Exception {
		signIn("bob@shok.test", "bob12345");
		MainActivity main = start(MainActivity.class, null);
		IntentForResult pay = upgradeFromCatch(main, R.id.tvSendViaPaypal);
		PaypalActivity paypal = start(PaypalActivity.class, pay.intent);
		MeTest.bar(paypal, R.id.tvDone).performClick();
		// Without a processor the PayPal screen reports a failed state and stays open.
		assertTrue(dialogText(), dialogText().contains("state: failed"));
		assertFalse(paypal.isFinishing());

		// The approved response carries the payment id PAY-1, which the screen must hand back as
		// paypal_token in its result intent.
		PaypalProvider.setProcessor((amount, currency, description) ->
				"{\"response_type\":\"payment\",\"response\":{\"state\":\"approved\",\"id\":\"PAY-1\",\"intent\":\"sale\"}}");
		MeTest.bar(paypal, R.id.tvDone).performClick();
		assertEquals("PAY-1", shadowOf(paypal).getResultIntent().getStringExtra("paypal_token"));
		assertUpgraded(main, pay, paypal);
	}

	/** Each empty field is named in turn and nothing is charged; an accepted card number is offered next time. */
	@Test
	public void cardFormNeedsEveryField() throws Exception {
		// A one-element array, because the lambda can only capture effectively final locals but
		// still needs to count charges.
		final int[] charges = { 0 };
		CardProvider.setProcessor((number, expiry, cvc, amount, currency, description) -> {
			charges[0]++;
			// The token echoes the card number, so the result can be tied back to what was typed,
			// e.g. tok_4111111111111111.
			return "{\"stripe_token\":\"tok_" + number + "\"}";
		});
		Intent intent = new Intent(app, CreditCardPaymentActivity.class)
				.putExtra("payment_data", new PaymentDetail(5.0, "SHOK Premium Listing", "AUD"));
		CreditCardPaymentActivity card = start(CreditCardPaymentActivity.class, intent);
		// The header shows description, amount with two decimals and currency, one per line as
		// texts() joins them; 5.0 shows as 5.00.
		assertTrue(texts(card.getWindow().getDecorView()).contains("SHOK Premium Listing\n5.00\nAUD"));
		int[] fields = { R.id.txtCardNumber, R.id.txtExpiry, R.id.txtCvc };
		String[] names = { "Card number", "Expiry", "CVC" };
		String[] values = { "4111111111111111", "01/29", "321" };
		// Each round presses Done while field i is still empty, expects the required message
		// naming it, checks that nothing was charged, then fills it; the fields are therefore
		// checked in the order card number, expiry, CVC.
		for (int i = 0; i < fields.length; i++) {
			MeTest.bar(card, R.id.tvDone).performClick();
			assertTrue(dialogText(), dialogText().contains(app.getString(R.string.msg_input_require) + " " + names[i]));
			assertEquals(0, charges[0]);
			((EditText) card.findViewById(fields[i])).setText(values[i]);
		}
		// All three fields are filled now, so this press charges exactly once.
		MeTest.bar(card, R.id.tvDone).performClick();
		assertEquals(1, charges[0]);
		assertEquals("tok_4111111111111111", shadowOf(card).getResultIntent().getStringExtra("stripe_token"));

		// A new screen started with the same intent finds the number already filled in, which
		// shows that the accepted card number was kept.
		CreditCardPaymentActivity next = start(CreditCardPaymentActivity.class, intent);
		assertEquals("4111111111111111", ((TextView) next.findViewById(R.id.txtCardNumber)).getText().toString());
	}

	/** Catch from the overflow menu as a free user, Upgrade on the premium prompt, then the given payment row. */
	private IntentForResult upgradeFromCatch(MainActivity main, int row) {
		MeTest.bar(main, R.id.rlSelectedMenu).performClick();
		ListView menu = MeTest.popup().findViewById(R.id.lvOverflowMenu);
		// Finds the row by its text Catch rather than by position; the loop does not stop at a
		// match.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if ("Catch".equals(((com.pelrelix.shok.widget.MenuItem) menu.getAdapter().getItem(i)).getText())) {
				menu.performItemClick(null, i, i);
			}
		}
		// A free account gets the premium-required prompt instead of the catch screen, and its
		// positive button leads on to the chooser.
		assertTrue(dialogText(), dialogText().contains(app.getString(R.string.msg_premium_require)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work of the button press so the chooser dialog is showing before it
		// is inspected.
		idle();
		// The test expects the chooser's free-account section to be hidden, leaving only the
		// payment rows to click.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.llFreeAccount).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(row).performClick();
		IntentForResult pay = shadowOf(main).getNextStartedActivityForResult();
		// MainActivity starts the payment screen for a result with request code 123;
		// assertUpgraded later returns the result against this same intent.
		assertEquals(123, pay.requestCode);
		return pay;
	}

	private void assertUpgraded(MainActivity main, IntentForResult pay, PaymentActivity screen) throws Exception {
		// Delivers the payment screen's result code and intent back to MainActivity, as Android
		// would when the screen closes.
		shadowOf(main).receiveResult(pay.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The upgrade completes asynchronously, so the main looper keeps running until the stored
		// user_login session reports a paid account.
		waitFor(() -> !PreferenceHelper.getObject(app, "user_login", UserInfo.class).isFree());
		// Also runs delayed main-thread tasks, so a success dialog posted with a delay is showing
		// before its text is read.
		runDelayed();
		assertTrue(dialogText(), dialogText().contains(app.getString(R.string.msg_upgrade_success)));
		// Confirms on the server, through a fresh sign-in, that the account is no longer free.
		assertFalse(new SignIn("bob@shok.test", "bob12345").loadDataFromNetwork().isFree());
	}
}
