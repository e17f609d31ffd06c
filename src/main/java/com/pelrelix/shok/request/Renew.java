package com.pelrelix.shok.request;

import com.pelrelix.shok.domain.UserInfo;
import com.google.gson.Gson;

public class Renew extends BasePostRequest<UserInfo> {

	public Renew(String token, String paypalToken, String stripeToken) {
		super(UserInfo.class, "renew.json");

		// Only the token of the payment actually made is sent; the other is null and left out.
		addParam("token", token);
		addParam("paypal_token", paypalToken);
		addParam("stripe_token", stripeToken);
	}

	@Override
	UserInfo doRequest() throws Exception {
		String result = request.form(params).body();

		return new Gson().fromJson(result, UserInfo.class);
	}
}
