/*
 * Fetches wall comments filtered by parent, search term, user, timestamp and token, reading the
 * raw body so an error object can be turned into an empty list.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.domain.BaseDomain;
import com.pelrelix.shok.parsedata.WallList;
import com.pelrelix.utility.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class GetWall extends BaseGetRequest<WallList> {

	public GetWall(String parentId, String searchTerm, String userId, String timeStamp, String token) {
		super(WallList.class, "wall.json");

		addParams("parent_id", parentId);
		addParams("search_term", searchTerm);
		addParams("user_id", userId);
		addParams("before_timestamp", timeStamp);
		addParams("token", token);
	}

	/**
	 * Overrides the base fetch without calling buildUrl or the RestTemplate, so the body can be
	 * checked before it is parsed as a list.
	 */
	@Override
	public WallList loadDataFromNetwork() throws Exception {
		String url = uriBuilder.toString();
		HttpRequest request = HttpRequest.get(url);
		String result = request.body();
		Gson gson = new Gson();

		// An error response comes as an object instead of a list; treat it as an empty wall
		try {
			BaseDomain jsonObject = gson.fromJson(result, BaseDomain.class);

			// Either error code 3 or any non-null error message yields an empty list.
			if (jsonObject.getErrorCode() == 3) {
				return new WallList();
			} else if (jsonObject.getError() != null) {
				return new WallList();
			}
		} catch (JsonSyntaxException e) {
		}

		// A JSON array fails the object probe with JsonSyntaxException, which is swallowed, so the
		// body reaches this list parse.
		return gson.fromJson(result, WallList.class);
	}
}
