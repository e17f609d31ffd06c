package com.pelrelix.shok.request;

import com.pelrelix.shok.domain.UserInfo;
import com.google.gson.Gson;

public class SignIn extends BasePostRequest<UserInfo> {

	public SignIn(String email, String password) {
		super(UserInfo.class, "sign_in.json");

		addParam("email", email);
		addParam("password", password);
	}

	@Override
	UserInfo doRequest() throws Exception {
		// A rejected sign-in comes back as a UserInfo whose error holds the reason.
		String result = request.form(params).body();

		return new Gson().fromJson(result, UserInfo.class);
	}
}
