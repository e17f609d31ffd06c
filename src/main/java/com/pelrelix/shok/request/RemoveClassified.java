package com.pelrelix.shok.request;

import android.net.Uri;

import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.utility.HttpRequest;

public class RemoveClassified extends BasePostRequest<Boolean> {

	protected Uri.Builder uriBuilder;

	public RemoveClassified(String classifiedId, String token) {
		// NONE, because the DELETE request is built in doRequest with its arguments in the query
		// string.
		super(Boolean.class, "classifieds.json", BasePostRequest.NONE);

		uriBuilder = Uri.parse(GeneralUtil.getApiUrl() + "classifieds.json").buildUpon();
		uriBuilder.appendQueryParameter("classified_id", classifiedId);
		uriBuilder.appendQueryParameter("token", token);
	}

	@Override
	Boolean doRequest() throws Exception {
		request = HttpRequest.delete(uriBuilder.toString());
		// Only the status counts: true when the server answers 200.
		boolean ok = request.ok();
		request.disconnect();

		return ok;
	}
}
