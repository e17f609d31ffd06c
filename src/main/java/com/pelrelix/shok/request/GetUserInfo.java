/*
 * Fetches one user's UserInfo by uid; an empty uid sends no uid parameter.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.domain.UserInfo;

public class GetUserInfo extends BaseGetRequest<UserInfo> {

	public GetUserInfo(String uid) {
		super(UserInfo.class, "user");
		addParams("uid", uid);
	}
}
