/*
 * Fetches the list of ads from ads.json.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.AdList;

public class GetAd extends BaseGetRequest<AdList> {

	public GetAd() {
		super(AdList.class, "ads.json");
	}
}
