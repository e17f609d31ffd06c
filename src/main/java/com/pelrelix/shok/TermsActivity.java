/*
 * Shows terms text from a bundled HTML asset in a WebView, with Cancel and Agree in a custom
 * action bar. Cancel closes the screen, and Agree moves on to AccountActivity.
 */
package com.pelrelix.shok;

import android.os.Bundle;
import android.view.View;

import com.pelrelix.widget.ExAQuery;

public class TermsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	int layoutId() {
		return R.layout.activity_terms;
	}

	@Override
	protected View getActionBarView() {
		View actionbarView = getLayoutInflater().inflate(R.layout.actionbar_terms, null);
		ExAQuery aqBar = new ExAQuery(actionbarView);
		aqBar.id(R.id.tvCancel).clicked(this);
		aqBar.id(R.id.tvAgree).clicked(this);
		return actionbarView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvCancel:
				finish();
				break;

			case R.id.tvAgree:
				goToActivity(AccountActivity.class);
				break;
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// The page loads from the app's assets folder, so no network is needed to show the terms.
		aq.id(R.id.webMeTerm).getWebView().loadUrl("file:///android_asset/terms.html");
	}

}
