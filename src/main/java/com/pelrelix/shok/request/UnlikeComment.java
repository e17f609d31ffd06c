package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.LikeResult;
import com.google.gson.Gson;

public class UnlikeComment extends BasePostRequest<LikeResult> {

	public UnlikeComment(String commentId, String token) {
		super(LikeResult.class, "unlike.json");

		addParam("comment_id", commentId);
		addParam("token", token);
	}

	@Override
	LikeResult doRequest() throws Exception {
		// The reply holds the like count left after the unlike.
		String result = request.form(params).body();

		return new Gson().fromJson(result, LikeResult.class);
	}
}
