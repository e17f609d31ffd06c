package com.pelrelix.shok.request;

import com.pelrelix.shok.domain.UserInfo;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

public class UpdateUserInfo extends BasePostRequest<UserInfo> {

	private String imagePath;

	public UpdateUserInfo(String imagePath, String uid, String token) {
		super(UserInfo.class, "user.json", BasePostRequest.PUT);

		this.imagePath = imagePath;

		addParam("uid", uid);
		addParam("token", token);
	}

	@Override
	UserInfo doRequest() throws Exception {
		// Multipart body: the new avatar file, then every param as its own part.
		request.part("avatar", new File(imagePath));

		for (Map.Entry<String, String> entry : params.entrySet()) {
			request.part(entry.getKey(), entry.getValue());
		}

		String result = request.body();
		request.disconnect();

		return new Gson().fromJson(result, UserInfo.class);
	}
}
