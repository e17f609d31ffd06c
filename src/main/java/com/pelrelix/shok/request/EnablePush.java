/*
 * Registers a device token for push by sending a PUT form to user.json with the user token and
 * platform name, and parses the reply as UserInfo.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.domain.UserInfo;
import com.google.gson.Gson;

public class EnablePush extends BasePostRequest<UserInfo> {

	public EnablePush(String token, String deviceToken) {
		super(UserInfo.class, "user.json", BasePostRequest.PUT);

		addParam("token", token);
		addParam("device_token", deviceToken);
		addParam("app_access_token", "YOUR_APP_ACCESS_TOKEN");
		addParam("platform", "android");
	}

	@Override
	UserInfo doRequest() throws Exception {
		String result = request.form(params).body();

		return new Gson().fromJson(result, UserInfo.class);
	}
}
