/*
 * Registers an account: the constructor copies each non-empty Account field into params, and
 * doRequest sends them either as multipart with an avatar file or as a plain form, then parses the
 * reply as UserInfo.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.domain.Account;
import com.pelrelix.shok.domain.UserInfo;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

public class CreateAccount extends BasePostRequest<UserInfo> {

	private Account account;

	public CreateAccount(Account account) {
		super(UserInfo.class, "user.json");

		this.account = account;

		addParam("name", account.getName());
		addParam("nickname", account.getNickname());
		addParam("password", account.getPassword());
		addParam("address", account.getAddress());
		addParam("suburb", account.getSuburb());
		addParam("postcode", account.getPostCode());
		addParam("email", account.getEmail());
		addParam("phone", account.getPhone());
		addParam("paypal_token", account.getPaypalToken());
		addParam("stripe_token", account.getStripeToken());
		addParam("state", account.getState());
		addParam("birthday", account.getBirthDay());
	}

	@Override
	UserInfo doRequest() throws Exception {
		String result;
		// With an avatar path the body must be multipart, so the file and every param go as
		// separate parts; without one a url-encoded form carries the params.
		if (account.getAvatar() != null) {
			request.part("avatar", new File(account.getAvatar()));

			for (Map.Entry<String, String> entry : params.entrySet()) {
				request.part(entry.getKey(), entry.getValue());
			}

			result = request.body();
		} else {
			result = request.form(params).body();
		}

		request.disconnect();

		return new Gson().fromJson(result, UserInfo.class);
	}

}
