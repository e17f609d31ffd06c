package com.pelrelix.shok;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelrelix.shok.parsedata.StripeToken;
import com.pelrelix.shok.util.IntentData;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.utility.Utilities;
import com.google.gson.Gson;

import billing.CardProvider;

/**
 * Charges a card. Only a reply with a token and no error counts as paid and returns
 * "stripe_token"; any other reply shows the provider's error.
 */
public class CreditCardPaymentActivity extends PaymentActivity {
	/**
	 * textViews and labels are parallel arrays in screen order.
	 */
	private static final int[] textViews = new int[] { R.id.txtCardNumber, R.id.txtExpiry, R.id.txtCvc };
	private static final String[] labels = new String[] { "Card number", "Expiry", "CVC" };

	@Override
	int layoutId() {
		return R.layout.activity_credit_card_payment;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		aq.id(R.id.txtCardNumber).text(PreferenceHelper.getString(this, PreferenceHelper.LAST_CARD_NUMBER, ""));
	}

	@Override
	void pay() {
		if (verifyInput()) {
			String cardNumber = aq.id(R.id.txtCardNumber).getText().toString();
			String reply = CardProvider.charge(cardNumber, aq.id(R.id.txtExpiry).getText().toString(),
					aq.id(R.id.txtCvc).getText().toString(), payment.getAmount(), payment.getCurrency(), payment.getName());
			StripeToken token = new Gson().fromJson(reply, StripeToken.class);
			if (token.transactionToken != null && token.error == null) {
				// Only a card that was accepted is remembered for the next payment.
				PreferenceHelper.storeString(this, PreferenceHelper.LAST_CARD_NUMBER, cardNumber);
				setResult(RESULT_OK, new Intent().putExtra(IntentData.STRIPE_TOKEN, token.transactionToken));
				finish();
			} else {
				Utilities.showAlert(this, "Error", token.error != null ? token.error : getString(R.string.msg_payment_failed),
						getString(R.string.ok));
			}
		}
	}

	/**
	 * Alerts the first empty field.
	 */
	private boolean verifyInput() {
		for (int i = 0; i < textViews.length; i++) {
			if (TextUtils.isEmpty(aq.id(textViews[i]).getText().toString())) {
				aq.id(textViews[i]).focus();
				Utilities.showAlert(this, null, getString(R.string.msg_input_require) + " " + labels[i], getString(R.string.ok));
				return false;
			}
		}
		return true;
	}
}
