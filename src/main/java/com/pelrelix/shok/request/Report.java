package com.pelrelix.shok.request;

import com.pelrelix.shok.domain.BaseDomain;
import com.google.gson.Gson;

public class Report extends BasePostRequest<BaseDomain> {

	public Report(String commentId, String token) {
		super(BaseDomain.class, "report.json");

		addParam("comment_id", commentId);
		addParam("token", token);
	}

	@Override
	BaseDomain doRequest() throws Exception {
		String result = request.form(params).body();

		return new Gson().fromJson(result, BaseDomain.class);
	}
}
