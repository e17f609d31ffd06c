/*
 * Offers sign-in and sign-up links, with a terms text rendered from HTML. Sign-in is started for a
 * result, and a successful sign-in continues to the profile screen with a flag marking that the
 * user came from sign-in. Sign-up opens the terms screen first.
 */
package com.pelrelix.shok.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.pelrelix.shok.MeActivity;
import com.pelrelix.shok.R;
import com.pelrelix.shok.SignInActivity;
import com.pelrelix.shok.TermsActivity;

public class MeFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Request code matched in onActivityResult to recognise the reply from the sign-in screen.
	 */
	private static final int SIGNIN_REQUEST = 125;

	@Override
	int layoutId() {
		return R.layout.fragment_me;
	}

	@Override
	protected void init(View rootView) {

		aq.id(R.id.tvSignUp).clicked(this);
		aq.id(R.id.tvSignIn).clicked(this);

		final Spanned sp = Html.fromHtml(getString(R.string.msg_desc));
		aq.id(R.id.tvTerms).text(sp);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSignIn:
			goToActivityForResult(SignInActivity.class, SIGNIN_REQUEST);
			break;
		case R.id.tvSignUp:
			goToActivity(TermsActivity.class);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (SIGNIN_REQUEST == requestCode && resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent(getActivity(), MeActivity.class);
			intent.putExtra("from_sign_in", true);

			goToActivity(intent);
		}
		else {
			// Any other result, including a cancelled sign-in, goes to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
