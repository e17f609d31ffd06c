package com.pelrelix.shok;

import android.os.Bundle;
import android.view.View;

import com.pelrelix.shok.domain.PaymentDetail;
import com.pelrelix.shok.util.IntentData;
import com.pelrelix.widget.ExAQuery;

import java.util.Locale;

/**
 * Base of the two payment screens: shows the PaymentDetail of the "payment_data" extra under a
 * back bar whose Pay button calls pay(). A screen returns RESULT_OK with its token only when
 * paid; otherwise it stays open and returns nothing.
 */
abstract class PaymentActivity extends BaseActivity implements View.OnClickListener {
	protected PaymentDetail payment;

	abstract void pay();

	@Override
	protected View getActionBarView() {
		View actionbarView = getLayoutInflater().inflate(R.layout.actionbar_back, null);
		ExAQuery aqSub = new ExAQuery(actionbarView);
		aqSub.id(R.id.imgBack).visible();
		aqSub.id(R.id.llBack).clicked(this);
		aqSub.id(R.id.tvTitle).text(R.string.payment);
		aqSub.id(R.id.tvDone).text(R.string.pay).clicked(this);
		return actionbarView;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		payment = (PaymentDetail) getIntent().getSerializableExtra(IntentData.PAYMENT_DATA);
		aq.id(R.id.tvPaymentDescription).text(payment.getName());
		aq.id(R.id.tvPaymentAmount).text(String.format(Locale.US, "%.2f", payment.getAmount()));
		aq.id(R.id.tvPaymentCurrency).text(payment.getCurrency());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.llBack:
				finish();
				break;
			case R.id.tvDone:
				pay();
				break;
		}
	}
}
