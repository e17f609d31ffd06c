package com.pelrelix.shok;

import android.content.Intent;

import com.pelrelix.shok.parsedata.PaypalResult;
import com.pelrelix.shok.util.IntentData;
import com.pelrelix.utility.Utilities;
import com.google.gson.Gson;

import billing.PaypalProvider;

/**
 * Pays with PayPal. Only an approved confirmation counts as paid and returns its id as
 * "paypal_token"; any other state is shown.
 */
public class PaypalActivity extends PaymentActivity {

	@Override
	int layoutId() {
		return R.layout.activity_paypal;
	}

	@Override
	void pay() {
		String reply = PaypalProvider.pay(payment.getAmount(), payment.getCurrency(), payment.getName());
		PaypalResult result = new Gson().fromJson(reply, PaypalResult.class);
		if (PaypalResult.SUCCEED_STATE.equals(result.response.state)) {
			setResult(RESULT_OK, new Intent().putExtra(IntentData.PAYPAL_TOKEN, result.response.id));
			finish();
		} else {
			Utilities.showAlert(this, "Error", getString(R.string.msg_paypal_not_approved, result.response.state),
					getString(R.string.ok));
		}
	}
}
