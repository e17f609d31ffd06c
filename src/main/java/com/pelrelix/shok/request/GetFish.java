/*
 * Fetches the list of strings served by fish.json.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.StringList;

public class GetFish extends BaseGetRequest<StringList> {

	public GetFish() {
		super(StringList.class, "fish.json");

	}
}
