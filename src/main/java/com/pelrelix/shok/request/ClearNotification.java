/*
 * Form-POSTs the user token to the clear-notifications endpoint and parses the JSON reply as a
 * BaseDomain.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.domain.BaseDomain;
import com.google.gson.Gson;

public class ClearNotification extends BasePostRequest<BaseDomain> {

	public ClearNotification(String token) {
		super(BaseDomain.class, "user/clear_num_new_notifications.json");

		// A null or empty token is dropped by addParam, so the form is sent without it.
		addParam("token", token);
	}

	@Override
	BaseDomain doRequest() throws Exception {
		String result = request.form(params).body();

		return new Gson().fromJson(result, BaseDomain.class);
	}
}
