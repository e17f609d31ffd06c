/*
 * Fetches users matching a search term; an empty term sends no search parameter.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.UserListResult;

public class GetUsers extends BaseGetRequest<UserListResult> {

	public GetUsers(String searchTerm) {
		super(UserListResult.class, "users.json");

		addParams("search", searchTerm);
	}

}
