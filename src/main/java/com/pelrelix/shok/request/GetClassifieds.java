/*
 * Fetches classifieds as a list, with optional search, location, user and before-timestamp
 * filters; each null or empty filter is left out of the query.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.ClassifieldsList;

public class GetClassifieds extends BaseGetRequest<ClassifieldsList> {

	public GetClassifieds(String searchTerm, String lat, String lng, String userId, String timeStamp) {
		super(ClassifieldsList.class, "classifieds.json");

		addParams("search_term", searchTerm);
		addParams("lng", lng);
		addParams("lat", lat);
		addParams("user_id", userId);
		addParams("before_timestamp", timeStamp);
	}
}
