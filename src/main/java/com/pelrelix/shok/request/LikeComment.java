/*
 * Form-POSTs a comment id and token to like.json and parses the reply as a LikeResult holding the
 * like count.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.LikeResult;
import com.google.gson.Gson;

public class LikeComment extends BasePostRequest<LikeResult> {
	
	public LikeComment(String commentId, String token) {
		super(LikeResult.class, "like.json");
		
		addParam("comment_id", commentId);
		addParam("token", token);
	}

	@Override
	LikeResult doRequest() throws Exception {
		String result = request.form(params).body();
		
		return new Gson().fromJson(result, LikeResult.class);
	}

}
