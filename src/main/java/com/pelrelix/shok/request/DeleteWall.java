/*
 * Deletes a wall comment with an HTTP DELETE whose comment id and token travel in the query
 * string, not in params.
 */
package com.pelrelix.shok.request;

import android.net.Uri;

import com.pelrelix.shok.domain.BaseDomain;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.utility.HttpRequest;
import com.google.gson.Gson;

public class DeleteWall extends BasePostRequest<BaseDomain> {

	protected Uri.Builder uriBuilder;

	public DeleteWall(String commentId, String token) {
		// NONE keeps the base constructor from opening a request, since the URL is built here and
		// the request is only made in doRequest.
		super(BaseDomain.class, "delete_comment.json", BasePostRequest.NONE);

		uriBuilder = Uri.parse(GeneralUtil.getApiUrl() + "delete_comment.json").buildUpon();
		uriBuilder.appendQueryParameter("comment_id", commentId);
		uriBuilder.appendQueryParameter("token", token);
	}

	@Override
	BaseDomain doRequest() throws Exception {
		request = HttpRequest.delete(uriBuilder.toString());
		String result = request.form(params).body();
		request.disconnect();

		return new Gson().fromJson(result, BaseDomain.class);
	}
}
